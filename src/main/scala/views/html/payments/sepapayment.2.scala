package views.html.payments

import de.businesslogics.banking.database.vo._
import PaymentTransferType._
import PaymentTransferType.PmtType._
import views.Utils
import play.data.Form
import models.payments.PaymentUtils
import de.businesslogics.banking.database.vo.Preference.ApplicationId
import de.businesslogics.banking.payments.api.PreferenceUtil
import de.businesslogics.banking.api.DatabasePreferenceStore
import de.businesslogics.banking.payments.core.PreferenceConstants.InitializationOfAccAndOrig
import de.businesslogics.banking.payments.core.PreferenceConstants
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.sepa.SepaOriginatorData
import de.businesslogics.banking.sepa.api.SepaApi
import de.businesslogics.banking.sepa.api.SepaMandateData
import models.SepaPaymentForm
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import play.mvc.Http
import play.mvc.Security
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import play.twirl.api.Template8
import play.twirl.api.TwirlFeatureImports._
import views.html.forms.buildArgs
import views.html.forms.select
import views.html.forms.text
import views.html.forms.textFieldDropdownButton
import views.html.helper.FieldConstructor
import views.html.searchBox

object sepapayment extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
    with Template8[Form[SepaPaymentForm], java.lang.Boolean, java.lang.Boolean, PaymentContextType, java.lang.Boolean, Http.Request, Messages, FieldConstructor, Html] {

	private def pmtType1(form1: Form[SepaPaymentForm]): PmtType = {
		// Every helper below re-reads "pmtType" from the form through this method. valueOf throws
		// if the field does not hold an exact PmtType constant name, so the form must always carry
		// a valid type before rendering.
		PmtType.valueOf(Utils.fieldValue(form1, "pmtType"))
	}

	private def isDebit1(form1: Form[SepaPaymentForm]): Boolean = {
		SepaApi.isDebitPmtType(pmtType1(form1))
	}
	
	private def isUrgent1(form1: Form[SepaPaymentForm]): Boolean = {
		SepaApi.isUrgent(pmtType1(form1))
	}
	
	private def user1(request1: Http.Request): User = {
		// Each call looks the user up again from the request's username attribute. A single render
		// can call this many times.
		User.getUser(request1.attrs.get(Security.USERNAME))
	}
	
	private def mandatoryPurposeClass1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): String = {
		if (Utils.getBranding.isPurposeMandatory) {
			mandatoryClassName1(fieldName, editable1, request1, form1)
		} else {
			""
		}
	}
	
	private def mandatoryClassName1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): String = {
		if (editable1 && SepaPaymentForm.isFieldEnabled(fieldName, user1(request1), pmtType1(form1))) "mandatory" else ""
	}
	
	private def requiredPurpose1(): (Symbol, Any) = {
		if (Utils.getBranding.isPurposeMandatory) {
			'required -> true
		} else {
			// The '_a key is a placeholder pair, so the call site can always splice in exactly one
			// argument whether or not purpose is mandatory.
			'_a -> null
		}
	}

	private def recipientNameDescription1(form1: Form[SepaPaymentForm]): Html = {
		// The hidden span is emitted only for non-debit types. A debit gets an empty fragment.
		if (isDebit1(form1)) Html("") else Html("<span id=recipientNameDescription class=\"hidden\"></span>")
	}

	private def isATX1(form1: Form[SepaPaymentForm]): Boolean = { pmtType1(form1) == AUSTRIAN_FOREIGN || pmtType1(form1) == PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE }

	private def isRelay1(form1: Form[SepaPaymentForm]): Boolean = { pmtType1(form1) == RELAY_TRANSFER }
	
	private def isPeriodic1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.PERIODIC_PAYMENT.equals(paymentContextType1) }

	private def isTemplate1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContextType1) }

	private def isSigned1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.SIGNED_PAYMENT.equals(paymentContextType1) }

	private def isSent1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.SENT_PAYMENT.equals(paymentContextType1) }

	private def isDesHistory1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.DES_HISTORY_DETAILS.equals(paymentContextType1) }
		
	private def isOpenDes1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.OPEN_DES_DETAILS.equals(paymentContextType1) }

	private def isForeignPayment1(form1: Form[SepaPaymentForm]): Boolean = { SepaApi.isForeignPayment(pmtType1(form1)) }

	private def isChequePayment1(form1: Form[SepaPaymentForm]): Boolean = { SepaApi.isChequePayment(pmtType1(form1)) }

	private def recipientSearchTypes1(form1: Form[SepaPaymentForm]): String = {
		// The cheque check comes first, so a foreign cheque payment searches "CHEQUE" rather than
		// "SEPA_FOREIGN".
		if (isChequePayment1(form1)) { "CHEQUE" } else if (isForeignPayment1(form1)) { "SEPA_FOREIGN" } else { "SEPA MANDATE" }
	}

	private def originatorNameLabel1(messages1: Messages, form1: Form[SepaPaymentForm]): String = {
		if (isDebit1(form1)) {
			BankingApiMessages.getString(messages1.lang.locale, Utils.getBranding.originatorLabelForSEPADebit)
		} else {
			BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.originator")
		}
	}

	private def recipientNameLabel1(messages1: Messages, form1: Form[SepaPaymentForm]): String = {
		if (isDebit1(form1)) {
			BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.payer")
		} else {
			BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.recipient")
		}
	}

	private def paymentsPreferenceStore1(request1: Http.Request): DatabasePreferenceStore = {
		new DatabasePreferenceStore(ApplicationId.PAYMENTS, user1(request1))
	}

	private def initializeAccountAndOriginator1(isNew1: java.lang.Boolean, request1: Http.Request): Boolean = {
		// Only new payments are pre-filled. Any stored preference value other than NONE's name
		// turns pre-filling on.
		isNew1 && !InitializationOfAccAndOrig.NONE.name.equals(paymentsPreferenceStore1(request1).getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG))
	}
	
	private def allowRecipientRecording1(request1: Http.Request): Boolean = {
		PreferenceUtil.allowUnrestrictedRecipientRecording(user1(request1))
	}
	
	private def showPaymentCategories1(request1: Http.Request): Boolean = {
		Utils.getBranding.allowSepaPaymentCategories(user1(request1)) && sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_CATEGORIES)
	}

	private def sepaPreferenceStore1(request1: Http.Request): DatabasePreferenceStore = {
		new DatabasePreferenceStore(ApplicationId.SEPA, user1(request1))
	}

	private def showPaymentTypes1(request1: Http.Request): Boolean = {
		Utils.getBranding.allowSepaPaymentTypes(user1(request1)) && sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_TYPES)
	}
	
	private def showInstructionPriority1(form1: Form[SepaPaymentForm], request1: Http.Request): Boolean = {
		// Instruction priority is never offered for debits or for the Austrian foreign types,
		// whatever the branding allows.
		!isDebit1(form1) && !isATX1(form1) && Utils.getBranding.allowSepaInstructionPriority(user1(request1))
	}
	
	private def showReference1(request1: Http.Request): Boolean = {
		Utils.getBranding.allowSepaEndToEndReference(user1(request1))
	}
	
	/**
	 * Core direct debits show the checkbox only if the branding also enables it for CDD. Foreign
	 * and relay transfers never show it.
	 */
	private def showSingleBookingCheckbox1(request1: Http.Request, form1: Form[SepaPaymentForm]): Boolean = { Utils.getBranding.allowSepaSingleBooking(user1(request1)) && !isForeignPayment1(form1) && !isRelay1(form1) && (!isCoreDebit1(form1) || Utils.getBranding.showBatchBookingCheckboxForCDD) }

	private def isCoreDebit1(form1: Form[SepaPaymentForm]): Boolean = {
		SepaApi.isCoreDirectDebit(pmtType1(form1))
	}

	private def showCurrencyForSepaPayment1(isNew1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): Boolean = {
		// With foreign currencies allowed, both plain SEPA and foreign-currency transfers show the
		// currency. Without it, only existing foreign-currency transfers do, so old payments still
		// display their currency.
		if (allowSepaWithForeignCurrencies1(request1)) {
			PmtType.SEPA_TRANSFER.equals(pmtType1(form1)) || PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType1(form1))
		} else {
			!isNew1 && PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType1(form1))
		}
	}
	
	private def allowSepaWithForeignCurrencies1(request1: Http.Request): Boolean = { sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES) }
	private def displayIbanDialog1(request1: Http.Request): Boolean = { sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_DIALOG_TO_DETERMINE_IBAN) }
	
	private def mandatoryClass1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): (Symbol, String) = { '_class -> mandatoryClassName1(fieldName, editable1, request1, form1) }
	/**
	 * Town and country become mandatory only for a payment that is both foreign and a cheque.
	 * Otherwise the set is empty.
	 */
	private def mandatoryRecipientAddressFields1(form1: Form[SepaPaymentForm]): Set[String] = { if (isForeignPayment1(form1) && isChequePayment1(form1)) { Set("recipientTown", "recipientCountry") } else { Set() } }

	/**
	 * Disabled inputs are not submitted with the HTML form. readonlyArg1 keeps the value in the
	 * submission instead.
	 */
	private def disabledArg1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): (Symbol, Boolean) = { if (editable1 && SepaPaymentForm.isFieldEnabled(fieldName, user1(request1), pmtType1(form1))) { '_a -> false } else { 'disabled -> true } }
	private def readonlyArg1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): (Symbol, Boolean) = { if (editable1 && SepaPaymentForm.isFieldEnabled(fieldName, user1(request1), pmtType1(form1))) { '_a -> false } else { 'readonly -> true } }

	// Renders the originator account select from (id, name, title) triples.
	def anonfunApply1(form1: Form[SepaPaymentForm], messages1: Messages, fieldConstructor1: FieldConstructor, editable1: java.lang.Boolean, request1: Http.Request, accountsSeq: Seq[(String, String, String)]): Html = {
		// The triples are split so that the select gets id -> name options. Each title becomes a
		// separate option_<id>_title argument. For example, ("7", "Main", "Main account") yields
		// option 7 labelled "Main" plus 'option_7_title -> "Main account".
		_display_(Seq[Any](format.raw("\n        "),
			_display_(defining(
				for ((id, name, title) <- accountsSeq)
					yield (id, name) -> title
			) { accounts =>
				_display_(Seq[Any](format.raw("\n            "),
					_display_(defining(
						for (((id, _), title) <- accounts)
							yield Symbol("option_" + id + "_title") -> title
					) { accountParams =>
						_display_(Seq[Any](format.raw("\n                "),
							_display_(select(form1("originatorAccountId"),
								for (((id, name), _) <- accounts) yield id -> name,
								accountParams ++ Seq(
									'_label -> Utils.getBranding.originatorAccountLabel(messages1),
									disabledArg1("originatorAccountId", editable1, request1, form1),
									'_class -> (mandatoryClassName1("originatorAccountId", editable1, request1, form1) + " " + accountAfterOriginatorClassName1())): _*)(fieldConstructor1, messages1)),
							format.raw("\n            ")))
					}),
					format.raw("\n        ")))
			}),
			format.raw("\n    ")))
	}

	private def accountAfterOriginatorClassName1(): String = {
		// Without a configured class, only the mandatory class and a trailing space are emitted.
		if (Utils.getBranding.getAccountAfterOriginator().nonEmpty) {
			Utils.getBranding.getAccountAfterOriginator().get
		} else {
			""
		}
	}

	// Renders the mandate field with its dropdown of stored mandates.
	def anonfunApply10(form1: Form[SepaPaymentForm], messages1: Messages, editable1: java.lang.Boolean, fieldConstructor1: FieldConstructor, request1: Http.Request, maxRecipients: Int): Html = {
		_display_(Seq[Any](format.raw("\n        "),
			_display_(text(form1("mandate"),
				'_label -> BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.mandate"),
				mandatoryClass1("mandate", editable1, request1, form1),
				'autocomplete -> "off",
				'searchboxId -> "mandates_search", readonlyArg1("mandate", editable1, request1, form1),
				if (editable1) 'dropdownItems -> { if (maxRecipients != 0 && SepaPaymentForm.getRecipientsCount(user1(request1), true, pmtType1(form1).getRecipientPaymentType()) != 0 && (maxRecipients >= SepaPaymentForm.getRecipientsCount(user1(request1), true, pmtType1(form1).getRecipientPaymentType()))) { SepaPaymentForm.loadRecipients(user1(request1), true, pmtType1(form1).getRecipientPaymentType).map { r =>
				Seq('_label ->
					defining(if (showRecipientWithAccountNumber1(request1) && r.getAccountNumber != null && r.getAccountNumber.nonEmpty) " " + r.getAccountNumber else "") { accNumber: String =>
						if (accNumber != null && accNumber.nonEmpty) {
							r.getDisplayName + " (" + accNumber.trim() + ")"
						} else {
							r.getDisplayName
						}
					},
					'id -> s"select_mandate_item_${r.getPaymentRecipient.getId}",
					'linkId -> (s"select_mandate_link_${r.getPaymentRecipient.getId}"),
					'data -> defining(r.asInstanceOf[SepaMandateData]) { m: SepaMandateData =>
						Seq(
				        	'displayname -> m.getDisplayName,
				        	'name -> m.getName,
				        	'accountnumber -> m.getAccountNumber,
				        	'bankcode -> m.getBankCode,
				        	'creditor -> m.getCreditor,
				        	'creditorid -> m.getCreditorId,
				        	'mandateid -> m.getPaymentRecipient.getSepaMandateId,
				        	'mandatesigndate -> Utils.getDatePickerFormattedDate(messages1.lang.locale, m.getMandateSignDate),
				        	'purpose -> m.getPurpose,
				        	'mandatetype -> enumName1(m.getMandateType),
				        	'sequencetype -> enumName1(m.getSequenceType),
				        	'addresscountry -> (if (m.getAddress != null) m.getAddress.getCountry else null),
				        	'dept -> (if (m.getAddress != null) m.getAddress.getDepartment else ""),
				        	'subdept -> (if (m.getAddress != null) m.getAddress.getSubDepartment else ""),
				        	'street -> (if (m.getAddress != null) m.getAddress.getStreetName else ""),
				        	'buildingnumber -> (if (m.getAddress != null) m.getAddress.getBuildingNumber else ""),
				        	'buildingname -> (if (m.getAddress != null) m.getAddress.getBuildingName else ""),
				        	'floor -> (if (m.getAddress != null) m.getAddress.getFloor else ""),
				        	'postbox -> (if (m.getAddress != null) m.getAddress.getPostBox else ""),
				        	'room -> (if (m.getAddress != null) m.getAddress.getRoom else ""),
				        	'district -> (if (m.getAddress != null) m.getAddress.getDistrictName else ""),
				        	'townlocation -> (if (m.getAddress != null) m.getAddress.getTownLocationName else ""),
				        	'town -> (if (m.getAddress != null) m.getAddress.getTownName else ""),
				        	'postcode -> (if (m.getAddress != null) m.getAddress.getPostCode else ""),
				        	'subcountry -> (if (m.getAddress != null) m.getAddress.getCountrySubDivision else ""),
				        	'lei -> (if (m.getLeiNumber != null) m.getLeiNumber else "")
			        	 )
					}
				)}.toArray
				} else {
						null
				}
				}
				else '_a -> "")(fieldConstructor1, messages1)),
			format.raw("\n    ")))
	}

	private def showRecipientWithAccountNumber1(request1: Http.Request): Boolean = {
		paymentsPreferenceStore1(request1).getBoolean(PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER)
	}

	/**
	 * This is null-safe, because a mandate may have no mandate or sequence type.
	 */
	private def enumName1(e: Enum[_]): String = {
		if (e != null) e.name else null
	}

	// Renders the originator name as a select or as a text field with a dropdown button.
	def anonfunApply14(editable1: java.lang.Boolean, form1: Form[SepaPaymentForm], messages1: Messages, fieldConstructor1: FieldConstructor, request1: Http.Request, isNew1: java.lang.Boolean, id: String, name: String, value: Option[String], params: Map[Symbol, Any]): Html = {
		_display_(Seq[Any](format.raw("\n    "),
			format.raw("<div class=\"input-group "),
			_display_(invalidClass1("originatorName", form1)), format.raw("\">\n        "),
			_display_(if (!isDebit1(form1) && !allowOriginatorRecording1(request1)) {
				_display_(Seq[Any](format.raw("\n            "),
					format.raw("<select id=\""), _display_(id), format.raw("\" name=\""),
					_display_(name), format.raw("\" class=\"form-control form-select w-25 "),
					_display_(invalidClass1("originatorName", form1)), format.raw("\" "),
					_display_(inputFieldDisabledParam1(!editable1)),
					format.raw(">\n            "),
					_display_(SepaPaymentForm.loadOriginatorSequence(pmtType1(form1), user1(request1), !initializeAccountAndOriginator1(isNew1, request1))
						.withFilter(anonfunApply15)
						.map { case (k, v) =>
							_display_(Seq[Any](format.raw("\n                "), format.raw("<option value=\""), _display_(k),
								format.raw("\" "),
								_display_(selectOptionSelectedValue1("originatorName", v, form1)), format.raw(">"), _display_(v),
								format.raw("</option>\n            ")))
						}),
					format.raw("\n            "),
					format.raw("</select>\n        ")))
			} else {
				_display_(Seq[Any](format.raw("\n            "),
					format.raw("<input type=\"text\" id=\""), _display_(id),
					format.raw("\" name=\""), _display_(name), format.raw("\" value=\""),
					_display_(value.getOrElse("")),
					format.raw("\" "),
					_display_(inputFieldReadonlyParam1(!editable1)),
					format.raw("\n                "),
					_display_(buildArgs(form1("originatorName"), params)(messages1)), format.raw(">\n                "),
					_display_(if (editable1) {
						_display_(Seq[Any](format.raw("\n                    "),
							_display_(textFieldDropdownButton(null,
								if (isDebit1(form1)) {
									// The zipWithIndex position makes each creditor link id
									// unique, because creditors carry no id of their own here.
									PaymentUtils.getCreditors(user1(request1).getName).zipWithIndex
										.withFilter(anonfunApply18)
										.map { case ((name, creditorid), i) =>
											Seq('linkId -> (s"select_creditor_link_$i"), '_label -> name, 'data -> Seq('creditorid -> creditorid))
										}.toArray
								} else {
									SepaPaymentForm.loadOriginators(pmtType1(form1), user1(request1)).map { o: SepaOriginatorData =>
										Seq('_label -> o.getName,
											'id -> s"select_originator_item_${o.getPaymentOriginator.getId}",
											'linkId -> (s"select_originator_link_${o.getPaymentOriginator.getId}"),
											'data ->
												Seq('_label -> o.getName,
													'creditorid -> o.getCreditorId,
													'senderbic -> o.getSenderBic,
													if (o.getAddress != null) 'dept -> o.getAddress.getDepartment,
													if (o.getAddress != null) 'subdept -> o.getAddress.getSubDepartment,
													if (o.getAddress != null) 'street -> o.getAddress.getStreetName,
													if (o.getAddress != null) 'buildingnumber -> o.getAddress.getBuildingNumber,
													if (o.getAddress != null) 'buildingname -> o.getAddress.getBuildingName,
													if (o.getAddress != null) 'floor -> o.getAddress.getFloor,
													if (o.getAddress != null) 'postbox -> o.getAddress.getPostBox,
													if (o.getAddress != null) 'room -> o.getAddress.getRoom,
													if (o.getAddress != null) 'district -> o.getAddress.getDistrictName,
													if (o.getAddress != null) 'townlocation -> o.getAddress.getTownLocationName,
													if (o.getAddress != null) 'town -> o.getAddress.getTownName,
													if (o.getAddress != null) 'postcode -> o.getAddress.getPostCode,
													if (o.getAddress != null) 'subcountry -> o.getAddress.getCountrySubDivision,
													if (o.getAddress != null) 'country -> o.getAddress.getCountry
												)
										)
									}.toArray
								})(fieldConstructor1, messages1)),
							format.raw("\n                ")))
					} else null),
					format.raw("\n            ")))
			}),
			format.raw("\n        "),
			_display_(if (!isDebit1(form1)) {
				// The originator address modal button is rendered only for non-debit payments.
				_display_(Seq[Any](format.raw(" "),
					format.raw("\n            "),
					_display_(addressmodalbutton("originator_address_modal", false)), format.raw("\n        ")))
			} else null), format.raw("\n    "),
			format.raw("</div>\n"),
			_display_(if (editable1) {
				// The search box is rendered only when the form is editable. Otherwise the if
				// without an else yields Unit.
				_display_(Seq[Any](format.raw("\n    "),
					_display_(searchBox("originator_search")),
					format.raw("\n")))
			}), format.raw("\n")))
	}

	/**
	 * The parameter means "not editable", as callers pass !editable1. The same holds for the
	 * disabled variant below.
	 */
	private def inputFieldReadonlyParam1(readonly: java.lang.Boolean): Html = { if (readonly) HtmlFormat.escape("readonly=\"\"") else HtmlFormat.escape("") }
	private def inputFieldDisabledParam1(readonly: java.lang.Boolean): Html = { if (readonly) HtmlFormat.escape("disabled=\"\"") else HtmlFormat.escape("") }
	
	private def allowOriginatorRecording1(request1: Http.Request): Boolean = {
		paymentsPreferenceStore1(request1).getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)
	}
	
	/**
	 * A field with any form error gets the is-invalid class. It is used both on the wrapper div
	 * and on the select.
	 */
	private def invalidClass1(fieldHtmlId: String, form1: Form[SepaPaymentForm]): String = { if (form1(fieldHtmlId).hasErrors) { "is-invalid" } else { "" } }

	private def selectOptionSelectedValue1(fieldHtmlId: String, optionValue: String, form1: Form[SepaPaymentForm]): Html = {
		if (Utils.isSelectOptionSelected(form1(fieldHtmlId), optionValue)) HtmlFormat.escape("selected=\"\"") else HtmlFormat.escape("")
	}
}
