package controllers;

import static java.nio.charset.StandardCharsets.US_ASCII;

import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Base64;
import play.i18n.Messages;
import play.libs.Json;

/**
 * The send folders: directories scanned for files to send to a bank as orders.
 */
public class Folders {

    private Folders() {
    }

    /**
     * Parameters of the folder list's script (Base64 of JSON): the title and question of the delete
     * dialog for none, one and several selected folders.
     */
    public static String loadAdminJsParameters(Messages messages) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("deleteTitleNone", messages.at("folders.delete.title", 0));
        resultJson.put("deleteTitleSingular", messages.at("folders.delete.title", 1));
        resultJson.put("deleteTitlePlural", messages.at("folders.delete.title", 999));
        resultJson.put("deleteQuestionNone", messages.at("folders.delete.question", 0));
        resultJson.put("deleteQuestionSingular", messages.at("folders.delete.question", 1));
        resultJson.put("deleteQuestionPlural", messages.at("folders.delete.question", 999));
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
    }
}
