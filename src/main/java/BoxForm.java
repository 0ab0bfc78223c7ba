/*
 * Quizzes the vocabulary of one box. The constructor loads that box's record refs from the store.
 * showQuestion shows the entry at current. commandAction steps from the answer to right or wrong,
 * and each grade writes the new box to the store and moves current on. Answer is offered only
 * while a question waits, and Right and Wrong only once the answer shows, so each entry is graded
 * once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Asks the vocabularies of one box of the active category one after another: right moves one up a
 * box (at most Box5), wrong sends it back to Box1.
 */
final class BoxForm extends Form implements CommandListener {

    static final Command answerCommand = new Command("Antwort", Command.SCREEN, 1);

    static final Command rightCommand = new Command("Richtig", Command.SCREEN, 1);

    static final Command wrongCommand = new Command("Falsch", Command.SCREEN, 2);

    private final TRVok1 midlet;
    private final int box;
    private final Vector voks;
    /**
     * Index into voks of the entry being asked; it only grows, once per grade.
     */
    private int current = 0;
    private Vocab vocab;
    private StringItem questionItem = new StringItem("Frage", "");
    private StringItem answerItem = new StringItem("Antwort", "");

    BoxForm(TRVok1 midlet, int box) {
        super("Box" + box);
        this.midlet = midlet;
        this.box = box;
        // The category numbers its boxes from 0, so Box1 is 0.
        voks = midlet.store.listVoksOf(box - 1);
        append(questionItem);
        append(answerItem);
        addCommand(TRVok1.backCommand);
        setCommandListener(this);
        showQuestion();
    }

    private void showQuestion() {
        answerItem.setText("");
        removeCommand(rightCommand);
        removeCommand(wrongCommand);
        // Once every entry is graded, only Back remains, so no grade can reach a stale vocab.
        if (current < voks.size()) {
            vocab = midlet.store.getVok(((RecordRef) voks.elementAt(current)).recordId);
            questionItem.setText(midlet.directionFlag ? vocab.getQuestion() : vocab.getAnswer());
            addCommand(answerCommand);
        }
        else {
            questionItem.setText("Box" + box + " ist fertig!");
            removeCommand(answerCommand);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == answerCommand) {
            answerItem.setText(midlet.directionFlag ? vocab.getAnswer() : vocab.getQuestion());
            removeCommand(answerCommand);
            addCommand(rightCommand);
            addCommand(wrongCommand);
        }
        else if (c == rightCommand || c == wrongCommand) {
            // right: one box up, Box5 (4) being the last; wrong: back to Box1 (0)
            int newBox = (c == rightCommand) ? Math.min(box, 4) : 0;
            int recordId = ((RecordRef) voks.elementAt(current)).recordId;
            // The entry's index inside the category is its record id minus the category's first
            // id, since a category's ids follow each other: with first id 40, record 42 is index
            // 2.
            midlet.store.updateCategory(newBox,
                recordId - VokabelStore.activeCategory.getFirstVokId());
            current++;
            showQuestion();
        }
        else {
            midlet.showBoxList();
        }
    }
}
