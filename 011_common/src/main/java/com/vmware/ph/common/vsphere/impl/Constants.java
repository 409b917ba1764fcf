package com.vmware.ph.common.vsphere.impl;

import java.net.URI;

/**
 * vsphere-specific attribute values.
 * For all types (service, user, group etc) the following naming conventions should be followed (assuming default TenantName):
 * a) when used as "FQN" (e.g. within assertions, within STS requests etc), they should be formatted "<entityName>@<tenantName>";
 * b) when used within URIs (e.g. for HTTP REST calls), they should be formatted "<entityName>%40<tenantName>";
 * c) otherwise, they should be specified without any tenant information (neither local tenant nor "@vsphere.local")
 *
 * Users, Services and groups (defined in the "base" constants, and in other constants below)
 *
 */
public final class Constants {
   /**
    * The product id, which is a <b>globally unique identifier of the product</b>, e.g. "com.vmware.phonehome".
    * It is separate from <i>user/service/group</i> related names
    */
   public static final String PHONE_HOME_PRODUCT_ID = "com.vmware.phonehome";

   /**
    * vcenter-level group containing the domain user who are authorized to use Support Assistant (internal implementation)
    */
   public static final String PHONE_HOME_OPERATORS_GROUP = "__Support_Assistant_Operators__";
   /**
    * vcenter-level group description
    */
   public static final String PHONE_HOME_OPERATORS_GROUP_DESC = "The VMware vCenter Support Assistant administrators";

   /**
    * vcenter-level group containing the "service user" which is used internally by Support Assistant to authorize to underlying VC resources (internal implementation)
    */
   public static final String PHONE_HOME_SERVICE_GROUP = "__Support_Assistant_Service__";
   /**
    * vcenter-level group description
    */
   public static final String PHONE_HOME_SERVICE_GROUP_DESC = "Contains the VMware vCenter Support Assistant service user";


   /**
    * The name of the SSO Administrators group in SSO 2.0
    */
   public static final String SSO2_ADMIN_GROUP = "Administrators";

   /**
    * The name of the SSO Administrators group in SSO 1.0 (VC 5.1.x)
    */
   public static final String SSO1_ADMIN_GROUP = "__Administrators__";

   /**
    * Name of role defined on vSphere level.
    */
   public static final String PHONE_HOME_AUTHORIZATION_ROLE = "Support Assistant service";

   /**
    * URI which determines an SSO 1.0 service of type "tokenservice".
    * The service type is specified as a URI, but the important part is not the actual URI value.
    * What matters is which service can answer to it when used as value of the "serviceType" property in an endpoint object of the ServiceRegistration API.
    */
   public static final URI SSO10_TOKEN_SERVICE_TYPE = URI.create("urn:sso:sts");
   /**
    * URI which determines the services responding on SSO's ADFS URL. The service exposes the SSO 1.0 token exchange service (i.e. the /sts/saml url)
    */
   public static final URI SSO10_ADMIN_SERVICE_TYPE = URI.create("urn:sso:admin");
   /**
    * URI which determines an SSO 1.0 service of type "groupcheck".
    * The service type is specified as a URI, but the important part is not the actual URI value.
    * What matters is which service can answer to it when used as value of the "serviceType" property in an endpoint object of the ServiceRegistration API.
    */
   public static final URI SSO10_GC_SERVICE_TYPE = URI.create("urn:sso:groupcheck");
   /**
    * URI which determines the WebClient plugin's service type.
    * What matters is which service endpoints have this value an an endpoint type.
    */
   public static final URI WEBCLIENT51_PLUGIN_TYPE = URI.create("vsphere-client-serenity");
   /**
    * URI which determines the NGC client's service type.
    * What matters is which service endpoints have this value an an endpoint type.
    */
   public static final URI NGC_SERVICE_TYPE = URI.create("urn:com.vmware.vsphere.client");
   /**
    * URI which determines the Phonehome client's service type.
    * This is used during run-time by the Phonehome Flex plugin, i.e. by a browser (the admin).
    * What matters is which service endpoints have this value an an endpoint type.
    */
   public static final URI PHONEHOME_ADMIN_SERVICE_TYPE = URI.create("urn:com.vmware.phonehome.admin");
   /**
    * URI which determines the Phonehome SRService's service type.
    * This is used during run-time by the encl-ph service.
    * This is used by vSphere Client via NGC to get notifications about SHSR/KW requests in the browser.
    * What matters is which service endpoints have this value an an endpoint type.
    */
   public static final URI PHONEHOME_SR_SERVICE_TYPE = URI.create("urn:com.vmware.phonehome.srservice");

   /**
    * URI which determines the type of a vCenter Server.
    * Registered by vCenter on startup.
    * This is used during run-time by the encl-ph service.
    * The SHSR-specific configuration values should be stored under that key.
    * This is useful in case multiple vCs are registered in the same PSC
    * (otherwise the caller (encl-ph) doesn't know where to look for SHSR-releated configuration values when it needs them)
    */
   public static final URI VSPHERE51_VC_TYPE = URI.create("urn:vc");

   /**
    * The character encoding to be used for Strings in certain strings in various places.
    */
   public static final String DEFAULT_CHARSET_NAME = "UTF-8";
}
