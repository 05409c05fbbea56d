package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CopyModelTest {
    @Test
    void listCopyDuplicatesItsValuesAndComparesEqual() {
        ObjectList list = new ObjectList();
        list.addItem(new CellContext(2.5));
        list.addItem(new CellContext("text"));
        list.addItem(null);

        Scope scope = new Scope();
        ObjectList copy = (ObjectList) list.duplicate2(scope);
        assertEquals(3, copy.getSize());
        assertNotSame(list.get2(0), copy.get2(0));
        assertNull(copy.get2(2));
        for (int i = 0; i < 2; i++)
            assertTrue(((CellContext) copy.get2(i)).equalsWithContext((CellContext) list.get2(i), scope));

        // The copy is independent: changing it leaves the original as it was, and they no longer compare equal.
        ((CellContext) copy.get2(0)).setNumber(3);
        assertEquals(-1, ((CellContext) list.get2(0)).compareWith((CellContext) copy.get2(0), scope));
        // Values of different types order by their type code: a number before text.
        assertTrue(((CellContext) list.get2(0)).compareWith((CellContext) list.get2(1), scope) < 0);
    }

    /** The comparisons of a ReflectBase end: it equals itself only. */
    @Test
    void reflectBaseComparesByIdentity() {
        ReflectBase value = new ReflectBase(), other = new ReflectBase();
        assertTrue(value.equalsValue(value));
        assertFalse(value.equalsValue(other));
        assertEquals(0, value.compareWithContext(value, null));
        assertEquals(1, value.compareWith(other, (ItemState) null));
    }

    @Test
    void scopeForgetsWhatWasRegisteredInAFrameItLeaves() {
        Scope scope = new Scope();
        Handle original = new Handle() {}, counterpart = new Handle() {}, inner = new Handle() {};
        long id = scope.register(original, counterpart);
        assertSame(counterpart, scope.lookup(id, null));
        // A shared object that is its own copy gets no entry.
        assertSame(original, scope.lookup(scope.register(original, original), original));

        scope.pushFrame();
        long innerId = scope.register(original, inner);
        assertSame(inner, scope.lookup(innerId, null));
        scope.popFrame();
        assertNull(scope.lookup(innerId, null));
        assertSame(counterpart, scope.lookup(id, null));
    }
}
