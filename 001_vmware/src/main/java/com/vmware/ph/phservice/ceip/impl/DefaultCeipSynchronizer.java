/*
 * Asks a CEIP API to sync its consent state periodically on a daemon timer. start schedules a
 * fixed-rate task that runs after the initial delay and then once per period. Each run borrows a
 * CeipApi from the provider, calls its sync, and releases it in a finally block. stop cancels the
 * timer, and a cancelled java.util.Timer rejects new schedules, so start cannot be used again
 * after stop.
 */
package com.vmware.ph.phservice.ceip.impl;

import com.vmware.ph.phservice.ceip.CeipApi;
import com.vmware.ph.phservice.ceip.CeipApiProvider;
import com.vmware.ph.phservice.ceip.CeipSynchronizer;
import com.vmware.ph.phservice.ceip.internal.CeipApiException;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class DefaultCeipSynchronizer implements CeipSynchronizer {
   private static final Log _log = LogFactory.getLog(DefaultCeipSynchronizer.class);

   /**
    * Initial delay before the first sync; the public constructor sets it equal to the period.
    */
   private final int _syncDelayMillis;
   private final int _syncPeriodMillis;
   private final Timer _timer;
   private final CeipApiProvider _ceipApiProvider;

   /**
    * Set by start so callers can see whether scheduling was requested; stop does not clear it.
    */
   private boolean _startMethodBeenExecuted = false;

   public DefaultCeipSynchronizer(int syncPeriodMillis, CeipApiProvider ceipApiProvider) {
      this(syncPeriodMillis, syncPeriodMillis, ceipApiProvider, new TimerFactory());
   }

   /**
    * Package-private constructor that takes a TimerFactory, so a different Timer can be supplied
    * and the delay can differ from the period.
    */
   DefaultCeipSynchronizer(
           int syncDelayMillis,
           int syncPeriodMillis,
           CeipApiProvider ceipApiProvider,
           TimerFactory timerFactory) {
      _syncDelayMillis = syncDelayMillis;
      _syncPeriodMillis = syncPeriodMillis;
      _ceipApiProvider = ceipApiProvider;
      _timer = timerFactory.createTimer();
   }

   @Override
   public void start() {
      _startMethodBeenExecuted = true;

      _timer.scheduleAtFixedRate(new TimerTask() {
         @Override
         public void run() {
            // Catching RuntimeException keeps the task alive, because an exception escaping run
            // would end the Timer thread and cancel every later sync.
            try {
               // Integer division truncates for the log message, so a delay of 1500 ms is reported
               // as 1 s.
               final int syncDelaySeconds = _syncDelayMillis / 1000;
               sync();
               if (_log.isInfoEnabled()) {
                  _log.info("Global consent status synchronizer will start again after "
                          + syncDelaySeconds + " s.");
               }
            } catch (RuntimeException e) {
               _log.error("Global consent status synchronizer has stopped unexpectedly. "
                             + "As a result the local consent state will not be synchronized with "
                             + "other consent states. To recover please verify/fix the exact "
                             + "reason in the cause exception and restart the service",
                     e);
            }
         }
      }, _syncDelayMillis, _syncPeriodMillis);

      if (_log.isInfoEnabled()) {
         _log.info(String.format(
                 "CEIP synchronization scheduleAtFixedRate, delay = %d / period = %d",
                 _syncDelayMillis,
                 _syncPeriodMillis));
      }
   }

   @Override
   public void stop() {
      _timer.cancel();
   }

   public boolean hasStartMethodBeenExecuted() {
      return _startMethodBeenExecuted;
   }

   private void sync() {
      _log.info("Synchronization with the other PSC nodes started...");

      final CeipApi ceipApi = _ceipApiProvider.getCeipApi();
      if (ceipApi == null) {
         // No harm is done here - just exit.
         // The sync will be tried again at the next timer tick.
         _log.debug("Synchronization will not be perfromed - no CeipApi object is available.");
         return;
      }

      // CeipApiException is only logged, so a failed sync leaves the timer running for the next
      // tick.
      try {
         ceipApi.sync();
         _log.info("Synchronization with the other PSC nodes finished successfuly");
      } catch (CeipApiException e) {
         _log.warn("Error while synchronizing the CopnsentConfiguration between different PSC "
                     + "nodes. The detailed reason is contained in the inner exception log. "
                     + "As a result of this problem the current consent configuration is out of "
                     + "sync with the other PSC nodes.",
               e);
      } finally {
         _ceipApiProvider.releaseCeipApi(ceipApi);
      }
   }

   static class TimerFactory {
      public Timer createTimer() {
         // The Timer thread is a daemon, so it does not keep the JVM alive on shutdown.
         return new Timer("CEIPSynchronizerTimer", true);
      }
   }
}
