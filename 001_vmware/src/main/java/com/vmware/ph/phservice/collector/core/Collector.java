package com.vmware.ph.phservice.collector.core;

import com.vmware.ph.phservice.collector.CollectorOutcome;

public interface Collector extends Runnable, AutoCloseable {
   // Sets the context data for the collector
   void setContextData(Object contextData);

   @Override
   @Deprecated
   void run();

   CollectorOutcome collect();

   @Override
   void close();
}
