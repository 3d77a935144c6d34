package models;

import controllers.util.BLLoggerPlay;
import controllers.util.EncryptionUtil;

import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Base class for forms whose public fields hold encrypted values.
 * <p>
 * The decrypted values are kept in the map <code>decryptedValues</code>, which maps the field names to
 * their corresponding decrypted values.
 * If a value is not in the map yet, it is read from the encrypted field, decrypted,
 * added to <code>decryptedValues</code> and returned.
 * </p>
 */
public abstract class EncryptedForm
{
   private final Map<String, char[]> decryptedValues = new HashMap<>();

   /**
    * Returns the decrypted value of a field.
    *
    * @param fieldName the name of the field of which we want the decrypted value
    * @return the decrypted value
    *
    * @throws InvalidAlgorithmParameterException
    * @throws NoSuchPaddingException
    * @throws IllegalBlockSizeException
    * @throws NoSuchAlgorithmException
    * @throws BadPaddingException
    * @throws InvalidKeyException
    * @throws NoSuchFieldException
    * @throws IllegalAccessException
    */
   public char[] decrypt(String fieldName) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException, NoSuchFieldException, IllegalAccessException
   {
      if (!decryptedValues.containsKey(fieldName))
      {
         String fieldValue = getClass().getField(fieldName).get(this).toString();
         decryptedValues.put(fieldName, EncryptionUtil.decrypt(fieldValue));
      }
      return decryptedValues.get(fieldName);
   }

   /**
    * Checks whether the given field of this form has a value.
    *
    * @param fieldName the name of the field to check
    *
    * @return whether the field has a value
    */
   @SuppressWarnings("RedundantSuppression")
   protected boolean hasField(String fieldName)
   {
      try
      {
         Field field = this.getClass().getField(fieldName);
         return field.get(this) != null;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Returns the decrypted value of a field.
    *
    * @param fieldName the name of the field of which we want the decrypted value
    * @return the decrypted value (or the original value if decryption failed)
    *
    * @throws RuntimeException if the field could not be accessed
    */
   public char[] decryptWithFallback(String fieldName)
   {
      char[] result;

      try
      {
         result = this.decrypt(fieldName);
      }
      catch (NoSuchFieldException | IllegalAccessException fieldAccessException)
      {
         BLLoggerPlay.error("Could not access form field '" + fieldName + "' for decryption!", fieldAccessException);
         throw new RuntimeException(fieldAccessException);
      }
      catch (Exception decryptionException)
      {
         //fallback: use the original value
         String fieldValue;

         try
         {
            fieldValue = this.getClass().getField(fieldName).get(this).toString();
         }
         catch (NoSuchFieldException | IllegalAccessException fieldAccessException)
         {
            BLLoggerPlay.error("Could not access form field '" + fieldName + "'!", fieldAccessException);
            throw new RuntimeException(fieldAccessException);
         }

         result = fieldValue.toCharArray();
         this.decryptedValues.put(fieldName, result);
      }

      return result;
   }
}
