/**
 * A vocabulary test under a name; the trainer creates one for "alle" when it starts.
 */
final class VocabTest {

    /**
     * Set once, only by the constructor.
     */
    private final String name;

    VocabTest(String name) {
        this.name = name;
    }
}
