/*
 * Persists vocabulary entries and the categories that group them in two MIDP record stores, and
 * tracks one active category. The constructor opens both stores and either creates the meta record
 * or reloads the active category from it. Record 1 of the category store is this meta record,
 * holding the active category id; `close` and `clearAll` write it back. With a category active,
 * box counts and vocab lists come from that `Category` object and a contiguous run of vocab record
 * ids. With no category active, box queries enumerate the vocab store through a `CategoryFilter`.
 * Categories move in and out as XML: `importCategory` parses entries into new vocab records, and
 * `exportCategoryXml` writes them back out.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class VokabelStore
	implements RecordListener
{
	/**
	 * Open, close and operation counters: this class only increments them and never reads them.
	 */
	static int openCount;
	static int closeCount;
	static int opCount;
	private boolean vokStoreOpen;
	private boolean categoryStoreOpen;
	/**
	 * Active category id and its loaded object are static, so every instance shares them; 0 means
	 * no category is active.
	 */
	static int activeCategoryId;
	static Category activeCategory;
	static Random random;
	/**
	 * Maps a category name to its Integer record id; `loadCategoryNames` clears and refills it.
	 */
	private final Hashtable categoryIndex;
	/**
	 * Only consulted by `listVoksOf` while a category is active; starts out true.
	 */
	private boolean shuffleEnabled;
	private volatile RecordStore vokStore;
	private volatile RecordStore categoryStore;

	static
	{
		openCount = 0;
		closeCount = 0;
		opCount = 0;
		activeCategoryId = 0;
		random = new Random();
	}
	
	public VokabelStore()
	{
		categoryIndex = new Hashtable();
		vokStore = null;
		categoryStore = null;
		vokStoreOpen = false;
		categoryStoreOpen = false;
		shuffleEnabled = true;
		try
		{
			vokStore = RecordStore.openRecordStore("TR" + "Vok" + "DB", true);
			vokStoreOpen = true;
			openCount++;
			categoryStore = RecordStore.openRecordStore("TR" + "Vok" + "R", true);
			categoryStoreOpen = true;
			openCount++;
			// An empty category store gets its meta record added first, so it takes record id 1;
			// otherwise the stored active id is read back and that category is loaded.
			if(categoryStore.getNumRecords() == 0)
				writeMeta(0, 0);
			else
				writeMeta(2, 0);
		}
		catch(RecordStoreException ex)
		{
			ex.printStackTrace();
		}
		// The listener is attached only when the category store was opened; its callbacks are
		// empty.
		if(categoryStore != null)
			categoryStore.addRecordListener(this);
	}

	public final void close()
		throws RecordStoreNotOpenException, RecordStoreException
	{
		// Before closing, the active id is saved into the meta record and the active category's
		// current boxes and stats are written to its own record.
		if(activeCategoryId > 0)
		{
			writeMeta(1, activeCategoryId);
			try
			{
				updateCategoryRecord(activeCategory.getId(), activeCategory.toBytes());
			}
			catch(IOException _ex) { }
		}
		if(vokStore.getNumRecords() == 0)
		{
			vokStore.closeRecordStore();
			vokStoreOpen = false;
			closeCount++;
			categoryStore.closeRecordStore();
			categoryStoreOpen = false;
			closeCount++;
		} 
		else
		{
			vokStore.closeRecordStore();
			vokStoreOpen = false;
			closeCount++;
			categoryStore.closeRecordStore();
			categoryStoreOpen = false;
			closeCount++;
		}
	}

	/**
	 * `which` 1 removes the vocab store and 2 the category store, closing it first when it is
	 * open; other values delete nothing. Every path except an unopened vocab store ends with no
	 * active category.
	 */
	public final void deleteStore(int which)
		throws RecordStoreNotOpenException, RecordStoreException
	{
		opCount++;
		switch(which)
		{
		case 1:
			if(!vokStoreOpen)
			{
				System.out.println("A2");
				RecordStore.deleteRecordStore("TR" + "Vok" + "DB");
				return;
			}
			vokStore.closeRecordStore();
			vokStoreOpen = false;
			RecordStore.deleteRecordStore("TR" + "Vok" + "DB");
			break;

		case 2:
			if(!categoryStoreOpen)
			{
				System.out.println("A5");
				RecordStore.deleteRecordStore("TR" + "Vok" + "R");
				activeCategoryId = 0;
				return;
			}
			System.out.println("A6");
			categoryStore.closeRecordStore();
			categoryStoreOpen = false;
			RecordStore.deleteRecordStore("TR" + "Vok" + "R");
			break;

		default:
			break;
		}
		System.out.println("erfolgreich: ");
		activeCategoryId = 0;
	}

	public final int availableSize()
	{
		// Total free bytes of both stores. If the vocab store is not open the result is -1; if
		// only the category store fails, the vocab store's figure alone is returned.
		int sizeVok = -1;
		try
		{
			sizeVok = vokStore.getSizeAvailable();
			sizeVok += categoryStore.getSizeAvailable();
		}
		catch(RecordStoreNotOpenException _ex) { }
		return sizeVok;
	}

	public final int getStoreSize()
	{
		try
		{
			return vokStore.getSize();
		}
		catch(RecordStoreNotOpenException _ex)
		{
			return -1;
		}
	}

	public final int getRecordCount()
	{
		try
		{
			return vokStore.getNumRecords();
		}
		catch(RecordStoreNotOpenException _ex)
		{
			return -1;
		}
	}

	public final int getNextVokId()
	{
		int id = 0;
		try
		{
			// Returns -1 when the store is not open and -2 on any other store error.
			id = vokStore.getNextRecordID();
		}
		catch(RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
			id = -1;
		}
		catch(RecordStoreException ex)
		{
			ex.printStackTrace();
			id = -2;
		}
		return id;
	}

	public final synchronized int addVok(Vocab v)
	{
		int id = 0;
		// The vocab is given the id it is about to receive before it is serialized, so the stored
		// bytes carry their own record id.
		v.setRecordId(getNextVokId());
		try
		{
			byte b[] = v.toBytes();
			try
			{
				id = vokStore.addRecord(b, 0, b.length);
			}
			catch(RecordStoreException ex)
			{
				ex.printStackTrace();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		// 0 when serializing or adding failed, otherwise the new record id.
		return id;
	}

	public final synchronized void deleteVok(int id)
	{
		if(id > 0)
			try
			{
				vokStore.deleteRecord(id);
			}
			catch(RecordStoreException ex)
			{
				ex.printStackTrace();
			}
	}

	public final Vocab getVok(int id)
	{
		// For id 0 or below, or on any read failure, the caller gets a fresh empty `Vocab` rather
		// than null.
		Vocab v = new Vocab();
		if(id > 0)
			try
			{
				byte b[] = vokStore.getRecord(id);
				v.fromBytes(b);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
			catch(InvalidRecordIDException ex)
			{
				ex.printStackTrace();
			}
			catch(RecordStoreNotOpenException ex)
			{
				ex.printStackTrace();
			}
			catch(RecordStoreException ex)
			{
				ex.printStackTrace();
			}
		return v;
	}

	public final void updateRecord(int id, byte rec[])
	{
		if(id > 0)
			try
			{
				vokStore.setRecord(id, rec, 0, rec.length);
			}
			catch(InvalidRecordIDException ex)
			{
				ex.printStackTrace();
			}
			catch(RecordStoreNotOpenException ex)
			{
				ex.printStackTrace();
			}
			catch(RecordStoreException ex)
			{
				ex.printStackTrace();
			}
	}

	public final int countInCategory(int box)
	{
		int erg = 0;
		
		// spezialfall nach id der kategorie
		if(activeCategoryId!=0) {
			// In active-category mode the box index is box - 1, so box 1 maps to index 0.
			erg=activeCategory.countInBox(box-1);
			return(erg);
		}
		
		CategoryFilter filter = new CategoryFilter(box);
		RecordEnumeration enumeration = null;
		try
		{
			// No active category: count every vocab record that the filter built from `box`
			// accepts.
			enumeration = vokStore.enumerateRecords(filter, null, false);
		}
		catch(RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		if(enumeration == null)
			return 0;
		while(enumeration.hasNextElement())
			try
			{
				enumeration.nextRecordId();
				erg++;
			}
			catch(InvalidRecordIDException ex)
			{
				ex.printStackTrace();
			}
		enumeration.destroy();

		return erg;
	}

	public final int randomRecordId(int box, int max)
	{
		CategoryFilter filter = new CategoryFilter(box);
		RecordEnumeration enumeration = null;
		int erg = -1;
		int count = 0;
		// `suchen` is a 1-based position in 1..max; the shift clears the sign bit so the modulo is
		// never negative. Example: max 4 and a shifted value of 10 give 10 % 4 + 1 = 3, so the
		// third matching record is returned. The result is -1 when fewer than `suchen` records
		// match, and 0 when the enumeration could not be opened.
		int suchen = (random.nextInt() >>> 1) % max + 1;
		try
		{
			enumeration = vokStore.enumerateRecords(filter, null, false);
		}
		catch(RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		if(enumeration == null)
			return 0;
		while(enumeration.hasNextElement())
			try
			{
				int cur = enumeration.nextRecordId();
				count++;
				if(count == suchen)
				{
					erg = cur;
					break;
				}
			}
			catch(InvalidRecordIDException ex)
			{
				ex.printStackTrace();
			}
		enumeration.destroy();

		return erg;
	}

	/**
	 * Returns null when no category is active. A category's vocabs occupy consecutive record ids
	 * from `getFirstVokId`; for example, first 10 and count 3 give refs 10, 11, 12.
	 */
	public final Vector listCategoryVoks()
	{
		Vector re = new Vector();
		if(activeCategoryId!=0) {
			int first=activeCategory.getFirstVokId();
			for(int i=0;i<activeCategory.getVokCount();i++) {
				RecordRef ref = new RecordRef();
				ref.recordId=first+i;
				re.addElement(ref);
			} // for i
		}
		else
			return(null);
		return(re);
	}

	public final Vector listVoksOf(int box)
	{
		CategoryFilter filter = new CategoryFilter(box);
		RecordEnumeration enumeration = null;
		int i = 0;
		Vector re = new Vector();

		
		// With a category active, box membership comes from the category object, not from the
		// vocab records, and the result is shuffled when enabled.
		if(activeCategoryId!=0) {
			int first=activeCategory.getFirstVokId();
			for(i=0;i<activeCategory.getVokCount();i++) {
				if(activeCategory.isInBox(box, i)) {
					RecordRef ref = new RecordRef();
					ref.recordId=first+i;
					re.addElement(ref);
				}
			} // for i
			if(shuffleEnabled) 
				return(shuffle(re));
			else
				return(re);
		}
		
		
		try
		{
			enumeration = vokStore.enumerateRecords(filter, null, false);
		}
		catch(RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		if(enumeration == null)
			return re;
		while(enumeration.hasNextElement()) 
			try
			{
				RecordRef ref = new RecordRef();
				ref.recordId = enumeration.nextRecordId();
				re.addElement(ref);
			}
			catch(InvalidRecordIDException ex)
			{
				ex.printStackTrace();
			}
		enumeration.destroy();
		return re;
	}

	/**
	 * Builds a random permutation by choosing, in each round, the pot-th still-unused element,
	 * counted from 1.
	 */
	private Vector shuffle(Vector rid)
	{
		int max = rid.size();
		Vector erg = new Vector();
		boolean rest[] = new boolean[max];
		for(int i = 0; i < max; i++)
			rest[i] = true;

		try
		{
			for(int i = 0; i < max; i++)
			{
				// pick the pot-th entry among the ones not taken yet
				int pot = (random.nextInt() >>> 1) % (max - i) + 1;
				// Walks the taken flags and pushes pot one step further for each taken slot before
				// it, so pot ends on the pot-th free slot. Example with 3 elements: round 0 draws
				// 2 and takes index 1; round 1 draws 2, sees index 1 taken, moves to 3 and takes
				// index 2; round 2 draws 1 and takes index 0.
				for(int j = 0; j < pot + i; j++)
				{
					if(j == pot)
						break;
					if(!rest[j])
						pot++;
				}

				rest[pot - 1] = false;
				erg.addElement(rid.elementAt(pot - 1));
			}

		}
		catch(IllegalArgumentException _ex)
		{
			return rid;
		}
		return erg;
	}

	/**
	 * Mode 0 adds the meta record holding `id`, mode 1 overwrites record 1 with `id`, and mode 2
	 * ignores `id` and reloads the active category from record 1.
	 */
	private void writeMeta(int mode, int id)
	{
		try
		{
			byte b[] = RecordCodec.encodeInt(id);
			switch(mode)
			{
			case 0:
				categoryStore.addRecord(b, 0, b.length);
				break;

			case 1:
				categoryStore.setRecord(1, b, 0, b.length);
				break;

			case 2:
				readActiveId();
				break;

			default:
				break;
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(RecordStoreException ex)
		{
			ex.printStackTrace();
		}
	}

	private void readActiveId()
	{
		byte b[] = new byte[0];
		DataInputStream input = null;
		ByteArrayInputStream istream = null;
		try
		{
			b = categoryStore.getRecord(1);
			istream = new ByteArrayInputStream(b);
			input = new DataInputStream(istream);
			activeCategoryId = input.readInt();
			istream.close();
			input.close();
		}
		catch(InvalidRecordIDException ex)
		{
			ex.printStackTrace();
		}
		catch(RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		catch(RecordStoreException ex)
		{
			ex.printStackTrace();
		}
		catch(IOException _ex) { }
		// A stored id of 0 leaves no category active; any other id is loaded through
		// `setActiveCategory`.
		if(activeCategoryId == 0)
		{
			return;
		} 
		else
		{
			setActiveCategory(activeCategoryId);
			return;
		}
	}

	public final int getNextCategoryId()
	{
		int erg = 0;
		try
		{
			// Returns 0 if the store cannot report its next id.
			erg = categoryStore.getNextRecordID();
		}
		catch(RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		catch(RecordStoreException ex)
		{
			ex.printStackTrace();
		}
		return erg;
	}

	public final synchronized void saveCategory(Category rubrik)
	{
		// Refreshes the name index from the records already stored before the new category is
		// added.
		loadCategoryNames();
		try
		{
			byte b[] = rubrik.toBytes();
			try
			{
				categoryStore.addRecord(b, 0, b.length);
				// The category becomes active by its own id; the record id `addRecord` returns is
				// not checked against it.
				activeCategoryId = rubrik.getId();
			}
			catch(RecordStoreException ex)
			{
				ex.printStackTrace();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public final RecordEnumeration enumerateCategories()
		throws RecordStoreException
	{
		if(categoryStore != null)
			return categoryStore.enumerateRecords(null, null, false);
		else
			return null;
	}

	public final String[] loadCategoryNames()
	{
		categoryIndex.clear();
		try
		{
			RecordEnumeration enumeration = enumerateCategories();
			// The result array is one shorter than the record count, and id 1 is skipped in the
			// loop below, because record 1 is the meta record and not a category.
			int count = enumeration.numRecords();
			// record 1 holds the meta data, not a category
			String liste[] = new String[count - 1];
			byte b[] = new byte[0];
			int j = 0;
			while(enumeration.hasNextElement()) 
			{
				int id = enumeration.nextRecordId();
				if(id != 1)
				{
					b = categoryStore.getRecord(id);
					Category rubrik = new Category(b);
					liste[j] = rubrik.getName();
					// If two categories share a name, the one enumerated last wins in the index.
					// On any store or decode error the method returns null.
					categoryIndex.put(rubrik.getName(), new Integer(rubrik.getId()));
					j++;
				}
			}
			enumeration.destroy();
			return liste;
		}
		catch(RecordStoreNotOpenException _ex) { }
		catch(RecordStoreException _ex) { }
		catch(IOException _ex) { }
		return null;
	}

	/**
	 * With hard set, every vocab of the active category goes back to box 1 and the category's
	 * boxes and stats are reset. An empty newName keeps the current name. Nothing happens when no
	 * category is active.
	 */
	public final void clearAll(boolean hard, String newName)
	{
		// Without `hard`, only the rename and the persisting below take place.
		if(activeCategoryId == 0)
			return;
		if(hard) {
			// Safety: reset box of all vocabs to 1, as CategoryFilter reads it
			Vector rid = listCategoryVoks();

			try
			{
				if(rid != null)
				{
					// Rewrites each vocab of the category with box 1, going through its
					// consecutive record ids.
					for(int j = 0; j < rid.size(); j++)
					{
						int cur = ((RecordRef)rid.elementAt(j)).recordId;
						Vocab v = getVok(cur);
						v.setBox(1);
						byte b[] = v.toBytes();
						updateRecord(cur, b);
					}

				}
			}
			catch(IOException _ex) { }

		// Kategorie bereinigen
		activeCategory.resetBoxes();
		activeCategory.resetStats();
		} // Hard
		
		if(!"".equals(newName)) {
			activeCategory.setName(newName);	
		}
		// Saves the active id into the meta record and persists the renamed or reset category.
		if(activeCategoryId>0) {	
			writeMeta(1,activeCategoryId);
			try {
				updateCategoryRecord(activeCategory.getId(), activeCategory.toBytes());
			}
			catch(IOException _ex) { }
		}
	}

	public final void deleteCategory(int rubrik)
	{
			// Works on the active category: its record is deleted and then every vocab in its id
			// range.
			Vector rid = listCategoryVoks();
			
			try
			{
				categoryStore.deleteRecord(activeCategoryId);
				if(rid != null)
				{
					for(int j = 0; j < rid.size(); j++)
					{
						int cur = ((RecordRef)rid.elementAt(j)).recordId;
						deleteVok(cur);
					}
				}
				// `contains` searches the table's values, so the name entry is removed only when
				// the active id is still indexed.
				if(categoryIndex.contains(new Integer(activeCategoryId)))
				categoryIndex.remove(activeCategory.getName());
			}
			catch(RecordStoreException ex)
			{
				ex.printStackTrace();
			}
			// Nur noch der Metadatensatz: aktive Kategorie zuruecksetzen
			try
			{
				// When only the meta record is left, it is reset to 0; if the count cannot be
				// read, 0 is written anyway.
				if(categoryStore.getNumRecords() == 1)
				{
					activeCategoryId = 0;
					writeMeta(1, 0);
				}
			}
			catch(RecordStoreException _ex)
			{
				writeMeta(1, 0);
			}
			activeCategoryId = 0;
	}

	public final void setActiveCategoryByName(String rubrikName)
	{
		// The name must be present in `categoryIndex`; otherwise the lookup returns null.
		Integer id = (Integer)categoryIndex.get(rubrikName);
		setActiveCategory(id.intValue());
	}

	public final void setActiveCategory(int rubrik)
	{
			activeCategoryId = rubrik;
			System.out.println("setActiveCategorie i=" + activeCategoryId);
			try
			{
				byte b[] = categoryStore.getRecord(activeCategoryId);
				activeCategory = new Category(b);
			}
			catch(RecordStoreNotOpenException ex)
			{
				System.out.println("Fehler 1");
			}
			catch(RecordStoreException ex)
			{
				System.out.println("Fehler 2");
				activeCategoryId = 0;
				writeMeta(1, 0);
			}
			catch(IOException ex)
			{
				System.out.println("Fehler 3");
				ex.printStackTrace();
			}
	}

	public final void updateCategory(int box, int index)
	{
		if(activeCategoryId == 0)
		{
			return;
		} else
		{
			// Updates the active category's stats for the given box and index and writes it
			// straight back to its record.
			activeCategory.updateStats(box, index);
			try
			{
				updateCategoryRecord(activeCategory.getId(), activeCategory.toBytes());
			}
			catch(IOException _ex) { }
			return;
		}
	}

	public final String getActiveCategoryName()
	{
		if(activeCategoryId == 0)
			return "?";
		else
			return activeCategory.getName();
	}

	public final void updateCategoryRecord(int id, byte rec[])
	{
		if(id > 0)
			try
			{
				categoryStore.setRecord(id, rec, 0, rec.length);
			}
			catch(InvalidRecordIDException ex)
			{
				ex.printStackTrace();
			}
			catch(RecordStoreNotOpenException ex)
			{
				ex.printStackTrace();
			}
			catch(RecordStoreException ex)
			{
				ex.printStackTrace();
			}
	}

	public final String exportCategoryXml(String rubrik)
	{
		// Temporarily activates the named category to read its vocab range, then restores the
		// previous active id.
		int oldCategory = activeCategoryId;
		String ausgefueltText = "";
		System.out.println("getVokabelnRubrik" + rubrik);
		Integer i;
		if(categoryIndex.isEmpty())
			loadCategoryNames();
		i = (Integer)categoryIndex.get(rubrik);
		System.out.println("getVokabelnRubrik " + i + "\n");
		setActiveCategory(i.intValue());
		StringBuffer sbuf = new StringBuffer("");
		// Output shape: a catalog root holding one title element per vocab, with vok holding the
		// question and ant the answer, both escaped.
		sbuf.append("<" + "catalog" + ">\n");
		int first=activeCategory.getFirstVokId();
		for(int j=0;j<activeCategory.getVokCount();j++) {
			Vocab v=getVok(first+j);
			sbuf.append("<" + "title" + ">\n");
			sbuf.append("<" + "vok" + ">" + escapeXml(v.getQuestion()) + "</" + "vok" + ">\n");
			sbuf.append("<" + "ant" + ">" + escapeXml(v.getAnswer()) + "</" + "ant" + ">\n");
			sbuf.append("</" + "title" + ">\n");
		} // for j
		sbuf.append("</" + "catalog" + ">\n");
		ausgefueltText = sbuf.toString();
		setActiveCategory(oldCategory);
		return ausgefueltText;
	}

	/**
	 * The text with &, < and > written as XML entities, as the text of an element.
	 */
	private static String escapeXml(String text)
	{
		StringBuffer sbuf = new StringBuffer();
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '&')
				sbuf.append("&amp;");
			else if(c == '<')
				sbuf.append("&lt;");
			else if(c == '>')
				sbuf.append("&gt;");
			else
				sbuf.append(c);
		}
		return sbuf.toString();
	}

	public final void importCategory(String mTitle, String xml)
	{
		// The category is given the id its record will receive. The vocabs are added between the
		// two `getNextVokId` calls, so their count is the difference; for example, next ids 10
		// before and 15 after give five vocabs with ids 10 to 14.
		int id = getNextCategoryId();
		int currentVok = getNextVokId();
		System.out.println("VkoR1");
		parseVokXml("TRVok", xml, id);
		System.out.println("VkoR2" + id);
		Category rub = new Category(mTitle, id, currentVok, getNextVokId()-currentVok);
		rub.prepare();
		saveCategory(rub);
		setActiveCategory(id);
	}

	private void parseVokXml(String cstore, String xml, int category)
	{
		Vocab v = null;
		int anzahl = 0;
		InputStreamReader xmlReader = null;
		String tag = "";
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			xmlReader = new InputStreamReader(bais);
			org.kxml.parser.XmlParser xpp = new org.kxml.parser.XmlParser(xmlReader);
			boolean ende = false;
			// Parsing happens only for the store tag "TRVok"; any other value returns without
			// reading.
			if(cstore.equals("TR" + "Vok"))
			{
				org.kxml.parser.ParseEvent n = null;
				while(!ende) 
				{
					n = xpp.read();
					switch(n.getType())
					{
					case 64: // start tag
						String curTag = n.getName();
						tag = curTag;
						// Every start tag except catalog clears the `anzahl` flag; title also
						// starts a new vocab.
						if(curTag.equals("catalog"))
						{
							break;
						}
						if(curTag.equals("title"))
						{
							v = new Vocab();
						}
						anzahl = 0;
						break;

					case 128: // text
						// Text inside an anzahl element sets the flag, so end tags are ignored
						// until the next start tag clears it again.
						if(tag.equals("anzahl"))
						{
							anzahl = 1;
							break;
						}
						if(tag.equals("vok"))
						{
							v.setQuestion(n.getText());
						} 
						else
						if(tag.equals("ant"))
						{
							v.setAnswer(n.getText());
						}
						break;

					case 16: // end tag
						if(anzahl == 1)
							break;
						String endTag = n.getName();
						// A closing title stores the vocab in box 1 under the target category. A
						// title that is never opened leaves `v` null here.
						if(endTag.equals("title"))
						{
							v.setBox(1);
							v.setCategoryId(category);
							addVok(v);
						}
						tag = "";
						break;

					case 8: // end of document
						ende = true;
						break;

					}
				}
			}
			// An I/O error ends parsing quietly, keeping the vocabs already added.
			return;
		}
		catch(IOException xmlE)
		{
			return;
		}
	}

	public final void recordAdded(RecordStore recordstore, int i)
	{
	}

	public final void recordChanged(RecordStore recordstore, int i)
	{
	}

	public final void recordDeleted(RecordStore recordstore, int i)
	{
	}

	/**
	 * Turns the shuffling of `listVoksOf` results on or off while a category is active.
	 */
	public final void setShuffle(boolean b)
	{
		shuffleEnabled = b;
	}
}
