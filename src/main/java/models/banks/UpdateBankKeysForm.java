package models.banks;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for confirming changed bank keys, per bank id: the version of the bank's encryption (e)
 * and authentication (x) key, the hash found for the new key and the hash expected for it.
 */
public class UpdateBankKeysForm {

	public Map<Integer, String> eVersion = new HashMap<>();
	public Map<Integer, String> eFound = new HashMap<>();
	public Map<Integer, String> eExpected = new HashMap<>();
	public Map<Integer, String> xVersion = new HashMap<>();
	public Map<Integer, String> xFound = new HashMap<>();
	public Map<Integer, String> xExpected = new HashMap<>();

}
