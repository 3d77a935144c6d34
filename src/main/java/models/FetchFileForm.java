/*
 * Holds the user's chosen bank, order or file type and optional date range for fetching a bank
 * file, and builds Base64-wrapped JSON parameter strings for the page scripts. validate checks the
 * bound values against the bank's settings and the user's access to that bank, adding errors to
 * the Play form. As side effects, validate stores the matched BankUser for getBankUser and nulls
 * both dates when no range is requested, so call validate before getBankUser.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.FetchSchedule;
import controllers.routes;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.client.BTFTranslator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import play.data.Form;
import play.data.validation.Constraints;
import play.libs.Json;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form used to fetch bank files.
 */
public final class FetchFileForm
{
   @Constraints.Required
   public Integer bankId;
   @Constraints.Required
   public String orderOrFileType;
   /**
    * When false, validate discards both dates; when true, both are required. The dates default to
    * the moment the form object is created.
    */
   public boolean fromToFetch = true;
   public Date fromDate = new Date();
   public Date toDate = new Date();
   /**
    * Set only by validate, and only when the bank id resolves to a bank; it is kept even if that
    * bank user is not READY.
    */
   private BankUser bankUser;

   public static String loadJsParameters(User user, boolean isNew)
   {
      ObjectNode resultJson = Json.newObject();
      ArrayNode ebics3BanksNode = resultJson.putArray("ebics3Banks");
      Seq<Tuple2<String, String>> readyEbics3Banks = GeneralUtils.getReadyBanks(user.getName(), false, true);
      readyEbics3Banks.foreach(readyBank -> ebics3BanksNode.add(readyBank._1));
      resultJson.put("userIsAdmin", user.isAdmin() || user.isTenantAdmin());
      resultJson.put("isNew", isNew);
      resultJson.put("maxRandomMinute", FetchSchedule.MAX_RANDOM_MINUTE);
      // Play's asciiStringify escapes non-ASCII characters, so the US-ASCII bytes hold the whole
      // JSON before Base64 turns it into a plain token.
      return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
   }

   public static String loadBtfModalJsParameters(String btfModalHtmlID, String btfTextFieldHtmlID, String btfButtonHtmlID)
   {
      ObjectNode resultJson = Json.newObject();
      resultJson.put("createBtfStringUrl", routes.BtfUtils.mergeBtfString("SERVICE_NAME", "SERVICE_OPTION", "SCOPE", "CONTAINER", "MESSAGE", "VARIANT", "VERSION", "FORMAT", "false").toString());
      resultJson.put("splitBtfStringUrl", routes.BtfUtils.splitBtfString("BTF_STRING", "PMT_TYPE_NAME", Integer.valueOf(-1)).toString());
      resultJson.put("modalHtmlID", btfModalHtmlID);
      ArrayNode btfElementsNode = resultJson.putArray("btfElements");
      // btfElements is an array with a single object that pairs the text field id with its button
      // id.
      btfElementsNode.addObject().put("textFieldHtmlID", btfTextFieldHtmlID).put("buttonHtmlID", btfButtonHtmlID);
      return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
   }

   /**
    * Validates the form.
    *
    * If the form field bankId cannot be matched to a ready BankUser,
    * an error is written to the field "bankId".
    *
    * @param form the filled form to validate
    * @param user the user asking for validation
    *
    * @return the validated form
    */
   public Form<FetchFileForm> validate(Form<FetchFileForm> form, User user)
   {
      boolean isFrenchBank = false;

      BankSettings bank = BankSettings.getById(this.bankId);

      if (bank == null)
      {
         // withError returns a new form, so each result must be reassigned or the error is lost.
         form = form.withError("bankId", "fetched.fetch.error.nobank");
      }
      else
      {
         bankUser = BankUser.findBankUser(bank, user);

         if (bankUser == null || bankUser.getState() != BankUser.UserState.READY)
         {
            form = form.withError("bankId", "fetched.fetch.error.nobankaccess");
         }

         // Read even when the bank-user check failed, because the order type checks below still
         // need it.
         isFrenchBank = bank.isFrenchBank();
      }

      if (orderOrFileType == null || orderOrFileType.isEmpty())
      {
         form = form.withError("orderOrFileType", "error.required");
      }
      else if (bank != null && BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) //H005
      {
         if (!orderOrFileType.matches("[A-Z0-9]{3}") && !BTFTranslator.isBTFString(orderOrFileType)) //Alphabetical letters must be upper case!
         {
            form = form.withError("orderOrFileType", "fetched.fetch.error.invalidordertype");
         }
      }
      else if (!isFrenchBank && !orderOrFileType.matches("[A-Z0-9]{3}")) //Banks before H005
      {
         form = form.withError("orderOrFileType", "fetched.fetch.error.invalidordertype");
      }

      //Validate dates
      if (fromToFetch)
      {
         // Because of the else-if, only the fromDate error is added when both dates are missing.
         if (fromDate == null)
         {
            form = form.withError("fromDate", "error.required");
         }
         else if (toDate == null)
         {
            form = form.withError("toDate", "error.required");
         }

         // Equal dates pass; only a start after the end fails, and that error goes on toDate.
         if (fromDate != null && toDate != null && fromDate.after(toDate))
         {
            form = form.withError("toDate", "fetched.fetch.error.invaliddaterange");
         }
      }
      else
      {
         fromDate = null;
         toDate = null;
      }

      return form;
   }

   public BankUser getBankUser()
   {
      return bankUser;
   }
}
