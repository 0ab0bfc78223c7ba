import javax.microedition.lcdui.List;

/**
 * The trainer's list "Rubriken" of the stored categories; its commands go to TRVok1.
 */
final class RubrikList extends List {

    private final TRVok1 midlet;

    RubrikList(TRVok1 midlet) {
        // The names are read once, here, so later changes to the store need a new list.
        super("Rubriken", List.IMPLICIT, midlet.store.loadCategoryNames(), null);
        this.midlet = midlet;
        setSelectCommand(TRVok1.okCommand);
        addCommand(TRVok1.editCommand);
        addCommand(TRVok1.deleteCommand);
        addCommand(TRVok1.smsCommand);
        addCommand(TRVok1.exitCommand);
        setCommandListener(midlet);
    }

    /**
     * Makes the chosen category the active one and returns its id, or -1 when the list is empty.
     */
    final int getSelectedRubrikId() {
        // Guards getSelectedIndex, which returns -1 on an empty list.
        if (size() == 0)
            return -1;
        // Side effect: this call changes the store's active category.
        midlet.store.setActiveCategoryByName(getString(getSelectedIndex()));
        return VokabelStore.activeCategoryId;
    }
}
