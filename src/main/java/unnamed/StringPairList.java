/*
 * Gives a list of pairs one named field so it can be written and read as a single object; the list
 * is kept by reference, as passed.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Wraps a list of pairs so that Gson stores and reads it as one JSON object.
 */
public class StringPairList {

    public ArrayList<StringPair> pairs;

    public StringPairList(ArrayList<StringPair> pairs) {
        this.pairs = pairs;
    }
}
