/**
 * Stand-in for the maker's banking library: a postal address as ISO 20022 payment messages carry
 * it, either structured (street, building, post code, town, ...) or as unstructured address lines.
 */
package de.businesslogics.format;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressData {

    /** "Street 12a" or "Street 12-14". */
    private static final Pattern STREET_LINE = Pattern.compile("^(.*?\\S)\\s+(\\d+\\s*[a-zA-Z]?(?:\\s*[-/]\\s*\\d+\\s*[a-zA-Z]?)?)$");
    /** "12345 Town" or "D-12345 Town". */
    private static final Pattern TOWN_LINE = Pattern.compile("^(?:[A-Z]{1,2}-)?(\\d[\\dA-Z -]{2,9}?)\\s+(\\D.*)$");

    private String department;
    private String subDepartment;
    private String streetName;
    private String buildingNumber;
    private String buildingName;
    private String floor;
    private String postBox;
    private String room;
    private String postCode;
    private String townName;
    private String townLocationName;
    private String districtName;
    private String countrySubDivision;
    private String country;
    private List<String> addressLines;

    /**
     * Reads an address given as two lines, "street number" and "post code town", into structured
     * fields. Lines that don't follow that pattern are kept as address lines. Returns null when
     * both lines are empty.
     */
    public static AddressData getStructuredAddress(String addressLine1, String addressLine2, String countryCode) {
        String line1 = addressLine1 == null ? "" : addressLine1.trim();
        String line2 = addressLine2 == null ? "" : addressLine2.trim();
        if (line1.isEmpty() && line2.isEmpty())
            return null;
        AddressData result = new AddressData();
        result.setCountry(countryCode);
        Matcher street = STREET_LINE.matcher(line1);
        Matcher town = TOWN_LINE.matcher(line2);
        boolean streetOk = line1.isEmpty() || street.matches();
        boolean townOk = line2.isEmpty() || town.matches();
        if (streetOk && townOk) {
            if (!line1.isEmpty()) {
                result.setStreetName(street.group(1));
                result.setBuildingNumber(street.group(2).replace(" ", ""));
            }
            if (!line2.isEmpty()) {
                result.setPostCode(town.group(1).trim());
                result.setTownName(town.group(2).trim());
            }
        } else {
            List<String> lines = new ArrayList<>();
            if (!line1.isEmpty())
                lines.add(line1);
            if (!line2.isEmpty())
                lines.add(line2);
            result.addressLines = lines;
        }
        return result;
    }

    /**
     * The address as the German banking industry's SEPA rules print it: two lines, street and
     * building number, then post code and town. An address without structured fields keeps its lines.
     */
    public static AddressData convertToDKSepaAddress(AddressData address) {
        AddressData result = new AddressData();
        result.setCountry(address.getCountry());
        String line1 = join(" ", address.getStreetName(), address.getBuildingNumber());
        if (line1.isEmpty())
            line1 = join(" ", address.getPostBox());
        String line2 = join(" ", address.getPostCode(), address.getTownName());
        if (line1.isEmpty() && line2.isEmpty()) {
            result.addressLines = address.getAddressLines() == null ? null : new ArrayList<>(address.getAddressLines());
        } else {
            List<String> lines = new ArrayList<>();
            lines.add(line1);
            lines.add(line2);
            result.addressLines = lines;
        }
        return result;
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank())
                continue;
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(part.trim());
        }
        return sb.toString();
    }

    /** True if the address holds neither a field nor an address line. */
    public boolean isEmpty() {
        for (String s : new String[] { department, subDepartment, streetName, buildingNumber, buildingName, floor, postBox,
                room, postCode, townName, townLocationName, districtName, countrySubDivision, country }) {
            if (s != null && !s.isBlank())
                return false;
        }
        if (addressLines != null) {
            for (String line : addressLines) {
                if (line != null && !line.isBlank())
                    return false;
            }
        }
        return true;
    }

    /** The unstructured address lines; an empty list when there are none. */
    public List<String> getAddressLines() {
        return addressLines == null ? new ArrayList<>() : addressLines;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getSubDepartment() {
        return subDepartment;
    }

    public void setSubDepartment(String subDepartment) {
        this.subDepartment = subDepartment;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getPostBox() {
        return postBox;
    }

    public void setPostBox(String postBox) {
        this.postBox = postBox;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getTownName() {
        return townName;
    }

    public void setTownName(String townName) {
        this.townName = townName;
    }

    public String getTownLocationName() {
        return townLocationName;
    }

    public void setTownLocationName(String townLocationName) {
        this.townLocationName = townLocationName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public String getCountrySubDivision() {
        return countrySubDivision;
    }

    public void setCountrySubDivision(String countrySubDivision) {
        this.countrySubDivision = countrySubDivision;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
