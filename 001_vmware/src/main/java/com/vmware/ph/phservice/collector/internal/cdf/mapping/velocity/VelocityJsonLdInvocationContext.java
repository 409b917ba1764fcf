/*
 * Bundles what is needed to render one resource item with Velocity: a new VelocityJsonLd result
 * holder, the input item, a populated VelocityContext, a VelocityEngine and the caller's Context.
 * The static factory first creates a context with predefined global objects. It then layers on
 * properties from the input's resource item, the input itself and the caller's Context, and stores
 * the result holder under a fixed key.
 */
package com.vmware.ph.phservice.collector.internal.cdf.mapping.velocity;

import com.vmware.ph.phservice.collector.internal.data.NamedPropertiesResourceItem;
import com.vmware.ph.phservice.provider.common.internal.Context;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityJsonLdInvocationContext {
   public VelocityJsonLd velocityJsonLd;

   public NamedPropertiesResourceItem input;

   public VelocityContext velocityContext;

   public VelocityEngine velocityEngine;

   public Context context;

   public static VelocityJsonLdInvocationContext newInstance(NamedPropertiesResourceItem input,
         Context context) {
      VelocityJsonLdInvocationContext res = new VelocityJsonLdInvocationContext();
      res.velocityJsonLd = new VelocityJsonLd();
      res.input = input;
      VelocityContext velocityContext = VelocityHelper
            .createVelocityContextWithPredefinedGlobalObjects();
      // insert per-thing properties
      VelocityHelper.updateContextWith(velocityContext, VelocityHelper
            .prepareVelocityPropertiesForResourceItemsThatMayContainMoref(input.getResourceItem()));
      VelocityHelper.updateContextWith(velocityContext,
            VelocityHelper.prepareVelocityPropertiesFromResourceItem(input));
      // Templates reach the same VelocityJsonLd object held in res.velocityJsonLd through this
      // key, so anything a template puts into it can be read from the returned instance.
      VelocityHelper.updateContextWith(velocityContext,
            "LOCAL-cdf20Result", res.velocityJsonLd);
      VelocityHelper.updateContextWith(velocityContext, context);
      VelocityHelper.updateContextWith(velocityContext, input);
      VelocityEngine velocityEngine = VelocityHelper.createVelocityEngine();
      res.velocityContext = velocityContext;
      res.velocityEngine = velocityEngine;
      res.context = context;
      return res;
   }

}
