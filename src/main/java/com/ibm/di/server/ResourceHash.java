package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * <p>
 * The localized messages of one resource bundle.
 * </p>
 */
public class ResourceHash {
   private ResourceBundle bundle;

   /**
    * <p>
    * Load the resource bundle of the given name.
    * </p>
    */
   public ResourceHash(String name) {
      bundle = ResourceBundle.getBundle(name);
   }

   /**
    * <p>
    * Get the message of the given key, formatted with its arguments.
    * </p>
    */
   public String getString(String key, Object... args) {
      return MessageFormat.format(bundle.getString(key), args);
   }
}
