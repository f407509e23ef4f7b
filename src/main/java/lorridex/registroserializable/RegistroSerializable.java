/*
 * Generic record for Java serialization: twenty String slots and six int slots, each with its own
 * getter and setter and no mapping to columns. Whatever writes a record and whatever reads it must
 * agree on which slot holds what. No field is transient, so default serialization writes and
 * restores all twenty-six, nulls included. A record is mutable, and copying one means calling each
 * getter and setter in turn.
 */
package lorridex.registroserializable;

import java.io.Serializable;

/**
 * Registro serializable: una fila de cualquier tabla de MiAgenda, en campos de texto y enteros,
 * tal como la escriben y leen las copias de seguridad y la sincronizacion.
 */
public class RegistroSerializable implements Serializable {

    /**
     * Pinned, so the stream check compares this constant instead of a value computed from the
     * class's members. A stream carrying a different value fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * String slots 01 to 20. Null means the slot was never set, and nothing stops a slot from
     * being left empty between filled ones.
     */
    private String reg_string_01;
    private String reg_string_02;
    private String reg_string_03;
    private String reg_string_04;
    private String reg_string_05;
    private String reg_string_06;
    private String reg_string_07;
    private String reg_string_08;
    private String reg_string_09;
    private String reg_string_10;
    private String reg_string_11;
    private String reg_string_12;
    private String reg_string_13;
    private String reg_string_14;
    private String reg_string_15;
    private String reg_string_16;
    private String reg_string_17;
    private String reg_string_18;
    private String reg_string_19;
    private String reg_string_20;
    /**
     * Int slots 01 to 06 start at 0, so an unset slot and a stored 0 read back the same.
     */
    private int reg_int_01;
    private int reg_int_02;
    private int reg_int_03;
    private int reg_int_04;
    private int reg_int_05;
    private int reg_int_06;

    /**
     * Each string getter returns its slot as stored, null included.
     */
    public String getReg_string_01() {
        return reg_string_01;
    }

    /**
     * Each string setter stores the value as given, with no trimming, length limit or null check.
     */
    public void setReg_string_01(String reg_string_01) {
        this.reg_string_01 = reg_string_01;
    }

    public String getReg_string_02() {
        return reg_string_02;
    }

    public void setReg_string_02(String reg_string_02) {
        this.reg_string_02 = reg_string_02;
    }

    public String getReg_string_03() {
        return reg_string_03;
    }

    public void setReg_string_03(String reg_string_03) {
        this.reg_string_03 = reg_string_03;
    }

    public String getReg_string_04() {
        return reg_string_04;
    }

    public void setReg_string_04(String reg_string_04) {
        this.reg_string_04 = reg_string_04;
    }

    public String getReg_string_05() {
        return reg_string_05;
    }

    public void setReg_string_05(String reg_string_05) {
        this.reg_string_05 = reg_string_05;
    }

    public String getReg_string_06() {
        return reg_string_06;
    }

    public void setReg_string_06(String reg_string_06) {
        this.reg_string_06 = reg_string_06;
    }

    public String getReg_string_07() {
        return reg_string_07;
    }

    public void setReg_string_07(String reg_string_07) {
        this.reg_string_07 = reg_string_07;
    }

    public String getReg_string_08() {
        return reg_string_08;
    }

    public void setReg_string_08(String reg_string_08) {
        this.reg_string_08 = reg_string_08;
    }

    public String getReg_string_09() {
        return reg_string_09;
    }

    public void setReg_string_09(String reg_string_09) {
        this.reg_string_09 = reg_string_09;
    }

    public String getReg_string_10() {
        return reg_string_10;
    }

    public void setReg_string_10(String reg_string_10) {
        this.reg_string_10 = reg_string_10;
    }

    public String getReg_string_11() {
        return reg_string_11;
    }

    public void setReg_string_11(String reg_string_11) {
        this.reg_string_11 = reg_string_11;
    }

    public String getReg_string_12() {
        return reg_string_12;
    }

    public void setReg_string_12(String reg_string_12) {
        this.reg_string_12 = reg_string_12;
    }

    public String getReg_string_13() {
        return reg_string_13;
    }

    public void setReg_string_13(String reg_string_13) {
        this.reg_string_13 = reg_string_13;
    }

    public String getReg_string_14() {
        return reg_string_14;
    }

    public void setReg_string_14(String reg_string_14) {
        this.reg_string_14 = reg_string_14;
    }

    public String getReg_string_15() {
        return reg_string_15;
    }

    public void setReg_string_15(String reg_string_15) {
        this.reg_string_15 = reg_string_15;
    }

    public String getReg_string_16() {
        return reg_string_16;
    }

    public void setReg_string_16(String reg_string_16) {
        this.reg_string_16 = reg_string_16;
    }

    public String getReg_string_17() {
        return reg_string_17;
    }

    public void setReg_string_17(String reg_string_17) {
        this.reg_string_17 = reg_string_17;
    }

    public String getReg_string_18() {
        return reg_string_18;
    }

    public void setReg_string_18(String reg_string_18) {
        this.reg_string_18 = reg_string_18;
    }

    public String getReg_string_19() {
        return reg_string_19;
    }

    public void setReg_string_19(String reg_string_19) {
        this.reg_string_19 = reg_string_19;
    }

    public String getReg_string_20() {
        return reg_string_20;
    }

    public void setReg_string_20(String reg_string_20) {
        this.reg_string_20 = reg_string_20;
    }

    /**
     * The int accessors follow the same pattern; being primitive, they never return null.
     */
    public int getReg_int_01() {
        return reg_int_01;
    }

    /**
     * Any int is accepted, negative values included.
     */
    public void setReg_int_01(int reg_int_01) {
        this.reg_int_01 = reg_int_01;
    }

    public int getReg_int_02() {
        return reg_int_02;
    }

    public void setReg_int_02(int reg_int_02) {
        this.reg_int_02 = reg_int_02;
    }

    public int getReg_int_03() {
        return reg_int_03;
    }

    public void setReg_int_03(int reg_int_03) {
        this.reg_int_03 = reg_int_03;
    }

    public int getReg_int_04() {
        return reg_int_04;
    }

    public void setReg_int_04(int reg_int_04) {
        this.reg_int_04 = reg_int_04;
    }

    public int getReg_int_05() {
        return reg_int_05;
    }

    public void setReg_int_05(int reg_int_05) {
        this.reg_int_05 = reg_int_05;
    }

    public int getReg_int_06() {
        return reg_int_06;
    }

    /**
     * Last slot: a record holds at most twenty strings and six integers.
     */
    public void setReg_int_06(int reg_int_06) {
        this.reg_int_06 = reg_int_06;
    }
}
