/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a future that the caller blocks on until the server side sets it.
 */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockingFuture<T> implements Future<T> {
   private final CompletableFuture<T> result = new CompletableFuture<>();

   @Override
   public void set(T value) {
      result.complete(value);
   }

   @Override
   public void setException(Exception e) {
      result.completeExceptionally(e);
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return result.get(timeout, unit);
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return result.get();
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return result.cancel(mayInterruptIfRunning);
   }

   @Override
   public boolean isCancelled() {
      return result.isCancelled();
   }

   @Override
   public boolean isDone() {
      return result.isDone();
   }
}
