/**
 * Stand-in for the maker's banking library: scheduled fetch of freely chosen order types over a date range given in
 * days back from the fetch day. Its settings are kept in the schedule's parameter as URL-encoded key=value pairs.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.database.vo.Scheduler;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FreePreScheduler extends PreScheduler {
    private static final String ORDER_TYPES = "orderTypes";
    private static final String FROM_TO_FETCH = "fromToFetch";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String EXPORT_DIR = "exportDir";

    /** The parameter for the given settings; fromDate and toDate are days back from the fetch day. */
    public static String buildParameterString(String fromToFetch, int fromDate, int toDate, String orderTypes, String exportDir) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(ORDER_TYPES, orderTypes);
        values.put(FROM_TO_FETCH, String.valueOf(Boolean.parseBoolean(fromToFetch)));
        values.put(FROM, String.valueOf(fromDate));
        values.put(TO, String.valueOf(toDate));
        values.put(EXPORT_DIR, exportDir);
        StringBuilder sb = new StringBuilder();
        values.forEach((key, value) -> {
            if (value != null) {
                sb.append(sb.isEmpty() ? "" : "&").append(key).append('=')
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        });
        return sb.toString();
    }

    public static String getOrderTypesFromParameter(String parameter) {
        return parse(parameter).get(ORDER_TYPES);
    }

    public static String getFromToFetchFromParameter(String parameter) {
        return String.valueOf(Boolean.parseBoolean(parse(parameter).get(FROM_TO_FETCH)));
    }

    public static int getFromDateFromParameter(String parameter) {
        return toInt(parse(parameter).get(FROM));
    }

    public static int getToDateFromParameter(String parameter) {
        return toInt(parse(parameter).get(TO));
    }

    public static String getExportDirFromParameter(String parameter) {
        return parse(parameter).get(EXPORT_DIR);
    }

    @Override
    public List<String> getOrderTypes(Scheduler scheduler) {
        String types = getOrderTypesFromParameter(scheduler.getParameter());
        if (types == null) {
            return List.of();
        }
        return Arrays.stream(types.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static Map<String, String> parse(String parameter) {
        Map<String, String> values = new LinkedHashMap<>();
        if (parameter == null || parameter.isEmpty()) {
            return values;
        }
        for (String pair : parameter.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
