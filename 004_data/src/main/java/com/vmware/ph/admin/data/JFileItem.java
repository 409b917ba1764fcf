package com.vmware.ph.admin.data;

/**
 * File gist item that includes a file path pattern and include flag<br>
 *
 *
 */
public class JFileItem {

   private String filePathPattern;
   private boolean include;

   public JFileItem(String filePathPattern, boolean include) {
      super();
      this.filePathPattern = filePathPattern;
      this.include = include;
   }

   /**
    * @return the filePathPattern
    */
   public String getFilePathPattern() {
      return filePathPattern;
   }

   /**
    * @return the include
    */
   public boolean isInclude() {
      return include;
   }
}
