/*
 * Contract for salting row keys, undoing the salt, and listing every possible salt.
 */
package org.apache.hadoop.hbase.client;

public interface KeySalter {

  int getSaltLength();
  
  byte[][] getAllSalts();
  
  byte[] salt(byte[] row);
  
  byte[] unSalt(byte[] row);
}
