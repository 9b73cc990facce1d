/*
 * Collects one day's SMS recipients in three parallel lists, and add keeps them the same length.
 */
package popup;

import java.util.ArrayList;

/**
 * The SMS recipients of one day: names, phone numbers and message texts at the same index.
 */
public class Recipients {

    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> phoneNumbers = new ArrayList<>();
    private final ArrayList<String> texts = new ArrayList<>();

    public void add(String name, String phoneNumber, String text) {
        names.add(name);
        phoneNumbers.add(phoneNumber);
        texts.add(text);
    }

    /**
     * The getters return the live lists; adding through them directly would break the index
     * pairing.
     */
    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public ArrayList<String> getTexts() {
        return texts;
    }
}
