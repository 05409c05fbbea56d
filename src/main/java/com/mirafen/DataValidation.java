/*
 * Wraps one validation record and forwards every getter and setter to it, so the record is the
 * only state and each change lands there at once. The public int groups give the codes for
 * validation type, error style and comparison operator. Instances are made with an existing
 * record, and code in the same package can reach it again through record().
 */
package com.mirafen;

import com.mirafen.m.aO;

/**
 * Describes DataValidation
* <br>
 */
public class DataValidation {
    /**
     * Validation type codes 0 to 7 for setType and getType. The three groups reuse the same small
     * integers, so a bare value does not say which group it belongs to.
     */
    public static int eAny = 0;
    public static int eInteger = 1;
    public static int eDecimal = 2;
    public static int eUser = 3;
    public static int eDate = 4;
    public static int eTime = 5;
    public static int eTextLength = 6;
    public static int eFormula = 7;
    
    /**
     * Error style codes 0 to 2 for setErrorStyle and getErrorStyle.
     */
    public static int eStop=0;
    public static int eWarning=1;
    public static int eInfo=2;
    
    /**
     * Comparison operator codes 0 to 7 for setOperator and getOperator.
     */
    public static int eBetween = 0;
    public static int eNotBetween = 1;
    public static int eEqual = 2;
    public static int eNotEqual = 3;
    public static int eGreater = 4;
    public static int eLess = 5;
    public static int eGreaterOrEqual = 6;
    public static int eLessOrEqual = 7;
    
    // data members
    private aO record;

    /**
     * Creates a new instance of DataValidation
     */
    DataValidation(aO dvRecord) {
        // Keeps the given record object itself, so any other holder of it sees the changes this
        // wrapper makes.
        record = dvRecord;
    }
    
    
    //friendly
    aO record() {
        // Package-level access to the same wrapped record, for code that needs the record rather
        // than this wrapper.
        return record;
    }
    
    public int getType() {
        return (record.e());
    }
    
    public void setType(int dataType) {
        // The code is passed on unchecked, so a number outside 0 to 7 is not rejected here.
        record.a(dataType);
    }
    
    public int getOperator() {
        return (record.j());
    }
    
    public void setOperator(int operator) {
        record.b(operator);
    }
    
    public int getErrorStyle() {
        return (record.k());
    }
    
    public void setErrorStyle(int errorStyle) {
        record.c(errorStyle);
    }
    
    public String getFormula1() {
        return record.c();
    }
    
    public void setFormula1(String text) throws CellException {
        // Any CellException thrown by the record's setter reaches the caller unchanged;
        // setFormula2 behaves the same way.
        record.a(text);
    }
    
    public String getFormula2() {
        return record.d();
    }
    
    public void setFormula2(String text) throws CellException {
        record.b(text);
    }
    
    public String getErrorBoxText() {
        return record.f();
    }
    
    public void setErrorBoxText(String errorBoxText) {
        record.c(errorBoxText);
    }
    
    public String getErrorBoxTitle() {
        return record.g();
    }
    
    public void setErrorBoxTitle(String errorBoxTitle) {
        record.d(errorBoxTitle);
    }
    
    public String getPromtBoxText() {
        return record.h();
    }
    
    public void setPromtBoxText(String promtBoxText) {
        record.e(promtBoxText);
    }
    
    public String getPromtBoxTitle() {
        return record.i();
    }
    
    public void setPromtBoxTitle(String promtBoxTitle) {
        record.f(promtBoxTitle);
    }
    
    public boolean isStringToken() {
        return record.a();
    }
    
}
