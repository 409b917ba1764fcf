package com.vmware.ph.common.vsphere.issue;

import com.vmware.ph.admin.data.JIssue;

import java.util.List;

public interface IssueRepository {

   void persist(JIssue issue);

   JIssue find(String id);

   /**
    * List all the not acknowledged issues for the specified combination of
    * solutionId, vcInstanceUuid and locale.
    *
    * @param solutionId
    *           - the specified solution ID
    * @param vcInstanceUuid
    *           - the specified VC instance uuid
    * @param locale
    *           - locale of the returned display messages
    *
    * @return the list of active (not acknowledged) issues for the specified
    *         attributes
    */
   List<JIssue> listAllNotAcknowledged(String solutionId,
            String vcInstanceUuid, String locale);

   void setAcknowledged(String id);

}
