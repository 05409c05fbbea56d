package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.ObjectList;

public class DVRecordArray extends ObjectList {

    /**
     * Typed view of the backing array.
     */
    private DVRecord[] records;
    

    /**
     * Typecast array and set in ObjectList.
     *
     * @param a array
     */
    protected final void setArray(BaseValue[] a)
	{
		super.setArray(a);
		// The cast only works for arrays made by newArray; any other BaseValue[] array throws
		// ClassCastException here, after super.setArray has already taken it.
		records = (DVRecord[])a;
	}

    /**
     * Return new array of type DVRecord[]
     *
     * @return DVRecord[]
     */
    protected final BaseValue[] newArray(int size)
	{
		return new DVRecord[size];
	}

    /**
     * Return DVRecord at given index.
     *
     * @param index index
     * @return DVRecord
     */
    protected final DVRecord getRecord(int index)
	{
		return records[index];
	}

}
