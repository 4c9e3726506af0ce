/*
 * Encrypts and decrypts strings with DES, keeping one cipher initialised for each direction so a
 * single instance can do both. Text is turned into UTF-8 bytes, run through the encrypt cipher,
 * then Base64-encoded; decrypt reverses those three steps. Keys arrive either as a SecretKey or as
 * a hex string that hexToBytes turns into raw bytes. generateHexKey uses bytesToHex to produce
 * such a string, so the two helpers are inverses. Failures inside encrypt and decrypt yield null
 * rather than an exception.
 */
package unlimited.fc.crypto;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher
{
  /**
   * Both ciphers share the same key and are set up together in each constructor; they stay null if
   * the algorithm or padding lookup fails.
   */
  Cipher encryptCipher;
  Cipher decryptCipher;
  
  public static final int NIBBLE_SHIFT = 4;
  public static final int NIBBLE_MASK = 0xF;
  private static final String HEX_DIGITS = "0123456789ABCDEF";
    
  //hexKey must be a hex-encoded key     
  public DesCipher( String hexKey )
  {
  	 // The hex string is trimmed first so surrounding whitespace cannot shift the digit pairs.
  	 byte[] bytes = hexToBytes(hexKey.trim());
  	 SecretKeySpec secretKey = new SecretKeySpec(bytes, "DES");
  	 
  	 try 
     {
  	    encryptCipher = Cipher.getInstance("DES");
 	    decryptCipher = Cipher.getInstance("DES");
  	    encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
     }
     catch (javax.crypto.NoSuchPaddingException e) {}
     catch (java.security.NoSuchAlgorithmException e) {}
     catch (java.security.InvalidKeyException e) { throw new IllegalArgumentException(e); }
  }
    
  public DesCipher(SecretKey key)
  {     
    try 
    {
 	    encryptCipher = Cipher.getInstance("DES");
	    decryptCipher = Cipher.getInstance("DES");
 	    encryptCipher.init(Cipher.ENCRYPT_MODE, key);
       decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }
    catch (javax.crypto.NoSuchPaddingException e) {}
    catch (java.security.NoSuchAlgorithmException e) {}
    catch (java.security.InvalidKeyException e) { throw new IllegalArgumentException(e); }
  }
    
  public String encrypt(String str)
  {
     try 
     {
        // Encode the string into bytes using utf-8
        byte[] utf8 = str.getBytes("UTF8");
        
        // Encrypt
        byte[] enc = encryptCipher.doFinal(utf8);
        
        // Encode bytes to base64 to get a string
        return java.util.Base64.getEncoder().encodeToString(enc);
     }
     catch (javax.crypto.BadPaddingException e){} 
     catch (IllegalBlockSizeException e){} 
     catch (UnsupportedEncodingException e){} 
     
     return null;
  }
    
  public String decrypt(String str)
  {
     try 
     {
        // Decode base64 to get bytes
        byte[] dec = java.util.Base64.getMimeDecoder().decode(str);
        
        // Decrypt
        byte[] utf8 = decryptCipher.doFinal(dec);
        
        // Decode using utf-8
        return new String(utf8, "UTF8");
     }
     catch (javax.crypto.BadPaddingException e){} 
     catch (IllegalBlockSizeException e){} 
     catch (UnsupportedEncodingException e){} 
     catch (IllegalArgumentException e){}
      
     return null;
  }
  
  /**
   * Reads two hex digits per byte, high nibble first; for example "3f" gives (3<<4)|15 = 63. An
   * odd-length input leaves its last digit unused.
   */
  static byte[] hexToBytes(String src)
  {
     src = src.toLowerCase();
     byte[] buf = new byte[src.length()/2];
     
     int idx = 0;         
     for(int i=0; i<buf.length; i++)
     {
       buf[i] =   (byte)((Character.digit(src.charAt(idx++), 16)<<NIBBLE_SHIFT) |
                        Character.digit(src.charAt(idx++), 16));
     }
        
     return buf;
  }

  /**
   * Emits two uppercase digits per byte. The mask after the shift strips sign extension, so byte
   * -81 (0xAF) gives indexes 10 and 15, which is "AF".
   */
  static String bytesToHex(byte[] buf)
  {
     StringBuffer sbuf = new StringBuffer();
     for(int i=0; i<buf.length; i++)
     {
        sbuf.append(HEX_DIGITS.charAt((buf[i]>>NIBBLE_SHIFT) & NIBBLE_MASK));
        sbuf.append(HEX_DIGITS.charAt(buf[i]&NIBBLE_MASK));
     }
          
     return sbuf.toString();
  }
  
  /**
   * Returns 16 hex digits for a freshly generated 8-byte DES key, in the form the String
   * constructor accepts; returns an empty string if DES is unavailable.
   */
  public static String generateHexKey()
  {
     String ret = "";
     try
     {
        KeyGenerator  generator = KeyGenerator.getInstance("DES");
        SecretKey   key = generator.generateKey();
        
        ret = bytesToHex(key.getEncoded());
     }
     catch( java.security.NoSuchAlgorithmException e )
     {
          e.printStackTrace();
     }  
     
     return ret;
  }
  
  
  public static void main( String[] args )
  {
     String key = generateHexKey();
     System.out.println(key);
     
     String source = "Robin is the king!";
     DesCipher desCipher = new DesCipher(key);
     
     System.out.println("Original string: " + source);
     
     String encrypted = desCipher.encrypt( source );
     System.out.println("Encrypted String: " + encrypted);
     
     String decrypted = desCipher.decrypt( encrypted );
     System.out.println("Decryped String: " + decrypted);
  }

}
