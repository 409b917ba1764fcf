/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): what a requested token should be like.
 */
package com.vmware.vim.sso.client;

public class TokenSpec {
   private final long lifetimeSeconds;

   private TokenSpec(long lifetimeSeconds) {
      this.lifetimeSeconds = lifetimeSeconds;
   }

   public long getLifetimeSeconds() {
      return lifetimeSeconds;
   }

   public static class Builder {
      private final long lifetimeSeconds;

      public Builder(long lifetimeSeconds) {
         this.lifetimeSeconds = lifetimeSeconds;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(lifetimeSeconds);
      }
   }
}
