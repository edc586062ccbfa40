/*
 * Two independently settable strings, both null until set, with no checks on either value.
 */
package unnamed;

/**
 * A pair of strings; a share contact keeps its name first and its number second.
 */
public class StringPair {

    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
