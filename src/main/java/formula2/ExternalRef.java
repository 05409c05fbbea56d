/*
 * Stands for a reference to another workbook, either by name or by a resolved Workbook, and
 * collects the names, function lookups and sheets used through it. compareWith and matches go by
 * the Workbook object when one is set and otherwise by case-insensitive name. rebuild re-resolves
 * the Workbook through owner.sheet and lets every FunctionLookup resolve against this reference.
 * It also re-syncs the names list with the workbook's sheet names and remaps the name indexes of
 * each RefRange in owner.spanList that points here.
 */
package formula2;

import com.mirafen.Workbook;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Copyable;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Scope;
import com.mirafen.util.NodeList2;
import com.mirafen.util.IndexedNode;

// reference to a sheet by name, holding the names and function lookups
// made through it
class ExternalRef extends IndexedNode {

    // names looked up in the referenced sheet
    NodeList2 names;
    // function lookups made through this reference
    NodeList2 referers;
    // sheets registered with this reference
    NodeList2 cellRefs;

    /**
     * Never null, because setName maps null to empty; compareWith, matches and getName rely on
     * this when no Workbook is set.
     */
    private String refName = "";

    boolean isExternal;
    boolean isLocal;
    Workbook sheet;

    /**
     * Supplies the workbook collection searched in rebuild and the spanList whose RefRange entries
     * are remapped there.
     */
    RecalcEngine owner;

    ExternalRef(RecalcEngine owner) {
		names = new NodeList2();
        referers = new NodeList2();
        cellRefs = new NodeList2();
        this.owner = owner;
    }

    final void addSheet(Workbook sheet) {
		// Adds a Workbook at most once.
		if (cellRefs.indexOfNonNull(sheet) < 0) {
			cellRefs.addItem(sheet);
	    }
    }

    public final Copyable duplicate2(Scope env) {
		ExternalRef ref = new ExternalRef(owner);
		ref.copy(this, env);
		return ref;
    }

    public final int compareWith(BaseValue comparand, Scope env) {
    	ExternalRef ref = (ExternalRef) comparand;
    	// Returns only 0 or 1, giving equality and no ordering; two unresolved references whose
    	// names differ only by case are equal.
    	if (isExternal == ref.isExternal &&
			sheet == ref.sheet && (sheet != null || refName.equalsIgnoreCase(ref.refName))) {
    		return 0;
    	}
    	return 1;
    }

    public final void copy(BaseValue source, Scope scope) {
        ExternalRef ref = (ExternalRef) source;
        names.copy(ref.names, scope);
        referers.copy(ref.referers, scope);
        // cellRefs entries are copied as references, filled from the end after resizing to the
        // source size; owner is not copied, so duplicate2 passes its own owner to the constructor.
        int i = ref.cellRefs.size;
        cellRefs.resize(i, true);
        NodeList2 nodelist = cellRefs;
        while (--i >= 0) {
        	NodeList2 source1 = ref.cellRefs;
        	BaseValue item = i < source1.size ? source1.items[i] : null;
            nodelist.items[i] = item;
        }
        refName = ref.refName;
        isExternal = ref.isExternal;
        sheet = ref.sheet;
    }

    final boolean matches(Workbook sheet, boolean isExternal, String name) {
        // Matches an identical non-null Workbook. When this reference has none, it needs the same
        // isExternal flag and a case-insensitive name match. A null name can match only through
        // the first branch.
        return sheet != null && this.sheet == sheet ||
        	   this.sheet == null && this.isExternal == isExternal && name != null &&
			   refName.equalsIgnoreCase(name);
    }

    final int indexOfName(String name) {
    	int i;
        if (name == null) {
        	name = "";
        }
        // Scans from the end, so the highest matching index wins, and the loop ends at -1 when
        // nothing matches; a null name is searched as the empty string.
        for (i = names.size; --i >= 0;) {
            if (name.equalsIgnoreCase(nameAt(i))) {
				break;
            }
        }
        return i;
    }

    final Workbook getSheet(int index) {
        return (Workbook) (index < cellRefs.size ? cellRefs.items[index] : null);
    }

    final int sheetCount() {
        return cellRefs.size;
    }

    final FunctionLookup getReferer(int index) {
        ObjectList list = referers;
        return (FunctionLookup) (index < list.size ? list.items[index] : null);
    }

    final int refererCount() {
        return referers.size;
    }

    public final String getName() {
        if (sheet != null) {
			return sheet.getName();
        }
        return refName;
    }

    private final String nameAt(int index) {
    	TextValue ce = (TextValue) (index < names.size ? names.items[index] : null);
        return ce.text;
    }

    final TextValue getNameRef(int index) {
    	return (TextValue) (index < names.size ? names.items[index] : null);
    }

    final int nameCount() {
        return names.size;
    }

    final FunctionLookup findOrAddReferer(String clsName) {
        // Reuses an existing lookup whose class name matches ignoring case, so a class name added
        // here is held only once.
        for (int i = 0; i < refererCount(); i++) {
            FunctionLookup ref = getReferer(i);
            if (ref.className.equalsIgnoreCase(clsName)) {
                return ref;
            }
        }
        FunctionLookup ref = new FunctionLookup();
        ref.configure(clsName, false, this);
        referers.addItem(ref);
        return ref;
    }

    final int addName(String name) {
        int index = indexOfName(name);
        // New names go at the end, so their index is the last one.
        if (index < 0) {
            TextValue ce = new TextValue(name);
            names.addItem(ce);
            index = names.size - 1;
        }
        return index;
    }

    final void removeSheet(Workbook sheet) {
        int index = cellRefs.indexOfNonNull(sheet);
        if (index >= 0) {
			cellRefs.delete(index, 1);
        }
    }

    public final void setName(String name) {
        if (name != null) {
			refName = name;
        } else {
        	refName = "";
        }
    }

    public final void remove() {
        // cellRefs is left as it is.
        super.remove();
        names.releaseAll();
        referers.releaseAll();
    }

    final void rebuild() {
        Workbook sheet = this.sheet;
        if (sheet != null) {
			refName = sheet.getName();
            // A Workbook no longer in the owner's collection is dropped, but its current name
            // stays in refName so the lookup below can find a replacement by name.
            if (!owner.sheet.contains(sheet)) {
                sheet = null;
            }
        }
        if (sheet == null) {
            sheet = owner.sheet.findByName(refName);
        }
        // Nothing is refreshed for a workbook with no sheets or with updates disabled, though
        // this.sheet is still set at the end.
        if (sheet == null || sheet.getSheetCount() > 0 && !sheet.updatesDisabled) {
            for (int k = 0; k < refererCount(); k++) {
                getReferer(k).resolve(this);
            }
            if (sheet != null) {
                int i = sheet.getSheetCount();
                if (nameCount() == i) {
                    // With the same count, the names are renamed in place from the last index down
                    // to 0 and keep their positions.
                    do {
                        int j = i--;
                        if (j > 0) {
                            getNameRef(i).setText(sheet.getSheet(i).getName());
                        } else {
                        	break;
                        }
                    } while (true);
                } else {
					// With a different count, a new list is built from the sheet names, and each
					// old name that matches a sheet name case-insensitively records that sheet's
					// position through setIndex.
					names.releaseAll();
                    NodeList2 list = new NodeList2();
                    list.resize(i, true);
                    for (int l = 0; l < i; l++) {
                        String s1 = sheet.getSheet(l).getName();
                        list.items[l] = new TextValue(s1);
                        int nameIndex = indexOfName(s1);
                        if (nameIndex >= 0) {
							getNameRef(nameIndex).setIndex(l);
                        }
                    }

                    // The span loop below still reads the old names, since names is swapped for
                    // list only after it; flag records whether there were old names to map
                    // through.
                    boolean flag = names.size > 0;
                    for (int k = owner.spanList.size; --k >= 0;) {
                        RefRange span;
                    	NodeList2 spans = owner.spanList;
						span = (RefRange) (k < spans.size ? spans.items[k] : null);
						if (span.owner == this) {
                            int first = span.startIndex;
                            int last = span.endIndex;
                            if (flag) {
                                if (first >= 0) {
                                    // An index past the old list is clamped to its last entry, so
                                    // with 3 old names a start of 5 maps through name 2; an
                                    // unassigned name yields -1.
                                    if (first >= nameCount()) {
                                        first = nameCount() - 1;
                                    }
                                    TextValue ce = getNameRef(first);
                                    if (ce.isAssigned()) {
										first = ce.getIndex();
                                    } else {
										first = -1;
                                    }
                                }
                                if (last >= 0) {
                                    if (last >= nameCount()) {
                                        last = nameCount() - 1;
                                    }
                                    TextValue ce1 = getNameRef(last);
                                    if (ce1.isAssigned()) {
										last = ce1.getIndex();
                                    } else {
										last = -1;
                                    }
                                }
                            }
                            // A -2 at either end makes both ends -2, any other negative makes both
                            // -1, and a reversed pair is swapped, so 3..1 becomes 1..3.
                            if (first == -2 || last == -2) {
                                last = first = -2;
                            } else
                            if (first < 0 || last < 0) {
                                last = first = -1;
                            } else
                            if (first > last) {
                                int tmp = first;
                                first = last;
                                last = tmp;
                            }
                            span.startIndex = (short)first;
                            span.endIndex = (short)last;
                        }
                    }

                    names = list;
                }
            }
        }
        // Runs whether or not the refresh ran, so the lookup result is always stored.
        this.sheet = sheet;
    }
}
