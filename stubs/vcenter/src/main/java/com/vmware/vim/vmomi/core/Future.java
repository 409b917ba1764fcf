/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the result of an asynchronous call, set by the server side.
 */
package com.vmware.vim.vmomi.core;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface Future<T> extends java.util.concurrent.Future<T> {

   void set(T result);

   void setException(Exception e);

   @Override
   T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
