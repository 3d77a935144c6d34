package controllers;

import de.businesslogics.banking.api.BankingApiMessages;
import java.util.ArrayList;
import java.util.List;
import play.i18n.Messages;
import play.libs.Scala;
import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Files fetched from banks: the ways a fetch can choose its files, as offered in the forms.
 */
public class Fetched {

    private Fetched() {
    }

    /**
     * The fetch modes as select options: "false" fetches the files the bank supplies as new,
     * "true" the files of a date range.
     */
    public static Seq<Tuple2<String, String>> getFetchModes(Messages messages) {
        List<Tuple2<String, String>> modes = new ArrayList<>();
        modes.add(new Tuple2<>(String.valueOf(false), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.supply")));
        modes.add(new Tuple2<>(String.valueOf(true), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fromTo")));
        return Scala.toSeq(modes);
    }
}
