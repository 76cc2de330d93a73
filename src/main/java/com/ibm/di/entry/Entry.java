package com.ibm.di.entry;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * An event entry: named properties that a switchboard sets and its host reads.
 * </p>
 */
public class Entry {
   private Map<String, Object> properties = new HashMap<String, Object>();

   /**
    * <p>
    * Set the named property.
    * </p>
    */
   public void setProperty(String name, Object value) {
      properties.put(name, value);
   }

   /**
    * <p>
    * Get the named property, or null when it is not set.
    * </p>
    */
   public Object getProperty(String name) {
      return properties.get(name);
   }
}
