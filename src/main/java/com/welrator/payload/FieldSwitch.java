/*
 * Binds one payload-typed member to one of several CaseDef entries, chosen by one or two int
 * switch fields of the same payload. link resolves the switch fields by reflection and orders the
 * cases. When every case has a distinct PayloadDef and at most one case has none, link also builds
 * a reverse lookup from PayloadDef to case. read picks the first case whose constants fit the
 * switch values and reads the sub-payload with that case's def, replacing or releasing the
 * instance it holds as needed. prepareToWrite works the other way, setting the switch fields from
 * the sub-payload's def when the reverse lookup exists, and write only emits the sub-payload.
 */
package com.welrator.payload;

import com.welrator.tp.comp.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class FieldSwitch extends PayloadFieldDef {
    protected static final Logger log  = Logger.getLogger(FieldSwitch.class);

    /**
     * link resolves this name to switchField1, a public field of the owning payload class that is
     * read with getInt and written with setInt.
     */
    protected String              switchVarName1;
    protected Field               switchField1 = null;
    /**
     * Optional second switch: when it is null, switchField2 stays null, and switch2 counts as 0 in
     * read and in the debug checks of prepareToWrite.
     */
    protected String              switchVarName2;
    protected Field               switchField2 = null;

    /**
     * link builds this only when the cases' PayloadDefs are pairwise distinct. Keys are PayloadDef
     * instances, whose equals is identity and whose hash is the payload class, and each value is
     * the case holding that def. Null means there is no reverse lookup, which sends prepareToWrite
     * to its check-only branch.
     */
    protected HashMap             inverse      = null;
    /**
     * The one case whose payloadDef is null. It is filled only together with inverse and is what
     * _find returns for an absent sub-payload.
     */
    protected CaseDef             inverse0     = null;

    /**
     * link reorders this array in place, and _find scans it front to back in that order.
     */
    protected CaseDef[]           cases;

    /**
     * Single-switch form: a case that carries a const2 can then only match if switch2, read as 0,
     * satisfies const2.
     */
    public FieldSwitch(String memberName, String switchVarName, CaseDef[] cases) {
        super(memberName);
        this.switchVarName1 = switchVarName;
        this.switchVarName2 = null;
        this.cases = cases;
    }

    public FieldSwitch(String memberName, String switchVarName1, String switchVarName2, CaseDef[] cases) {
        super(memberName);
        this.switchVarName1 = switchVarName1;
        this.switchVarName2 = switchVarName2;
        this.cases = cases;
    }

    /**
     * Every failure here is logged as fatal and thrown as a NullPointerException, and read and
     * prepareToWrite depend on the reflected fields and the case order set here.
     */
    protected void link(PayloadDef payloadDef) {
        super.link(payloadDef);
        // Link switchVarName to field ...
        try {
            // getField finds only public fields, inherited ones included, of the class the owning
            // PayloadDef generates.
            switchField1 = payloadDef.getPayloadClass().getField(switchVarName1);
        }
        catch (NoSuchFieldException nsfe) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + "! No Such Field '" + switchVarName1
                    + "' ... please Check Source!";
            log.fatal(msg, nsfe);
            throw new NullPointerException(msg);
        }
        if (!Modifier.isPublic(switchField1.getModifiers())) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + "! Field '" + switchVarName1
                    + "' is not PUBLIC! ... please Check Source!";
            log.fatal(msg);
            throw new NullPointerException(msg);
        }
        if (switchVarName2 != null) {
            try {
                switchField2 = payloadDef.getPayloadClass().getField(switchVarName2);
            }
            catch (NoSuchFieldException nsfe) {
                String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + "! No Such Field '" + switchVarName2
                        + "' ... please Check Source!";
                log.fatal(msg, nsfe);
                throw new NullPointerException(msg);
            }
            if (!Modifier.isPublic(switchField2.getModifiers())) {
                String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + "! Field '" + switchVarName2
                        + "' is not PUBLIC! ... please Check Source!";
                log.fatal(msg);
                throw new NullPointerException(msg);
            }
        }
        // Check Cases for Equality !!!
        for (int i = 0; i < cases.length - 1; i++) {
            if (cases[i] == null) {
                String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + "! case " + i
                        + " is null! ... please Check Source!";
                log.fatal(msg);
                throw new NullPointerException(msg);
            }
            for (int j = i + 1; j < cases.length; j++) {
                // Each pair (i, j) is compared once, so two equal cases are caught wherever they
                // sit in the array.
                int compare = cases[i].compareTo(cases[j]);
                if (compare == 0) {
                    String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + "! Field '" + fieldName
                            + "' contains equal cases (" + cases[i].toString() + "==" + cases[j].toString()
                            + ")! ... please Check Source!";
                    log.fatal(msg);
                    throw new NullPointerException(msg);
                }
                // Swapping whenever cases[i] compares lower leaves the greatest remaining case at
                // index i, so the array ends in descending compareTo order. For example, [A,B,C]
                // with A<B<C becomes [B,A,C], then [C,A,B], then [C,B,A]. Because _find returns
                // the first match, this order decides which case wins when several fit.
                if (compare < 0) {
                    CaseDef tmp = cases[i];
                    cases[i] = cases[j];
                    cases[j] = tmp;
                }
            }
        }
        // check if PayloadDef in the cases is different -> allow inverse transform!
        // Первый проход выполняем только чтобы удостоверить что есть возможность при записи однознчно
        // восстановить значения полей switch...
        boolean inv = true;
        // Same pairwise scan, now over payloadDef: the same def instance in two cases, or two null
        // defs, makes the reverse lookup ambiguous and clears inv. With a single case neither loop
        // runs and inv stays true.
        for (int i = 0; i < cases.length - 1; i++) {
            PayloadDef def1 = cases[i].payloadDef;
            for (int j = i + 1; j < cases.length; j++) {
                PayloadDef def2 = cases[j].payloadDef;
                if (def1 != null) {
                    // PayloadDef.equals is identity, so only the very same instance counts as
                    // equal, and a null def2 simply continues.
                    if (!def1.equals(def2)) continue;
                    else {
                        // GOT EQUALS !!!
                        if (log.isDebugEnabled()) log.debug("INV Trans fail on: " + def1 + "==" + def2);
                        inv = false;
                        break;
                    }
                }
                else {
                    if (def2 == null) { // -> i,j = null,null !!!
                        if (log.isDebugEnabled()) log.debug("INV Trans fail on: null==null");
                        inv = false;
                        break;
                    }
                }
            }
            // The inner break leaves only the j loop, so this carries it out to stop the outer
            // scan.
            if (!inv) break;
        }
        if (inv) {
            // For example, cases with defs X, Y and null give inverse {X->caseX, Y->caseY}, and
            // inverse0 is set to the null case.
            inverse = new HashMap(cases.length);
            for (int i = 0; i < cases.length; i++) {
                PayloadDef def = cases[i].payloadDef;
                if (def != null) {
                    inverse.put(def, cases[i]);
                }
                else inverse0 = cases[i];
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Switch in PayloadDef=" + payloadDef.getPayloadName() + "." + fieldName + " (" + switchVarName1
                    + ", " + switchVarName2 + ") {");
            for (int i = 0; i < cases.length; i++) {
                log.debug("  " + cases[i].toString());
            }
            if (inv) log.debug("  INV mode is ON!");
            else log.debug("  INV mode is IMPOSIBLE!");
            log.debug("}");
        }
    }

    /**
     * A null payload returns -1, which PayloadDef.getSize passes on, so getStaticSize reports no
     * fixed size for any def holding a switch. An absent sub-payload takes 0 bytes; otherwise the
     * sub-payload's own def measures it.
     */
    protected int getSize(Payload payload) {
        if (payload == null) return -1;
        try {
            Payload p = (Payload) field.get(payload);
            if (p == null) return 0;
            return p.getDef().getSize(p);
        }
        catch (IllegalAccessException iae) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName
                    + " Illegal Access!";
            log.fatal(msg, iae);
            throw new NullPointerException(msg);
        }
    }

    /**
     * Reverse lookup used by prepareToWrite: a null sub-payload maps to inverse0, which is itself
     * null when no case lacks a def. A present sub-payload is looked up by its def and gives null
     * for a def no case names.
     */
    private final CaseDef _find(Payload data) {
        if (data == null) {
            return inverse0;
        }
        if (inverse != null) {
            return (CaseDef) inverse.get(data.getDef());
        }
        else return null;
    }

    /**
     * Forward lookup used by read and by the debug checks. A case matches when const1 holds for
     * switch1 and, if it has a const2, const2 holds for switch2; with no const1, it matches when
     * const2 holds for switch2. A case with neither constant never matches, and the first match in
     * link's order wins.
     */
    private final CaseDef _find(int switch1, int switch2) {
        for (int i = 0; i < cases.length; i++) {
            CaseDef def = cases[i];
            if (def.const1 != null) {
                if (def.const1.isSet(switch1)) {
                    if (def.const2 == null) return def;
                    else if (def.const2.isSet(switch2)) return def;
                }
            }
            else if (def.const2 != null && def.const2.isSet(switch2)) return def;
        }
        return null;
    }

    /**
     * The switch values are read from the payload as it stands when this member is reached, so the
     * members that fill the switch fields must come before this one in the owning def's member
     * array.
     */
    protected int read(DataInput in, int available, Payload parentPayload, Payload payload) throws IOException {
        int switch1 = 0;
        try {
            if (switchField1 != null) {
                switch1 = switchField1.getInt(payload);
            }
        }
        catch (IllegalAccessException iae) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + switchVarName1
                    + " Illegal Access!";
            log.fatal(msg, iae);
            throw new NullPointerException(msg);
        }
        int switch2 = 0;
        try {
            if (switchField2 != null) {
                switch2 = switchField2.getInt(payload);
            }
        }
        catch (IllegalAccessException iae) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + switchVarName2
                    + " Illegal Access!";
            log.fatal(msg, iae);
            throw new NullPointerException(msg);
        }
        CaseDef cd = _find(switch1, switch2);
        if (cd == null) {
            if (log.isDebugEnabled()) {
                log.debug("BUG in PayloadDef=" + payloadDef.getPayloadName() + ", switch fields=[" + switchVarName1
                        + "=" + switch1 + ":" + switchVarName2 + "=" + switch2 + "] not match any CaseDef for field="
                        + fieldName);
            }
            // A switch value that no case fits makes the input undecodable, so it surfaces as an
            // IOException, unlike the definition errors elsewhere, which are thrown as
            // NullPointerException.
            throw new IOException("Protocol read error: PayloadDef=" + payloadDef.getPayloadName()
                    + " not match any CaseDef for field=" + fieldName);
        }
        try {
            Payload p = (Payload) field.get(payload);
            // The held sub-payload is matched to the chosen case. It is reused if it already has
            // the case's def, swapped for one from the case def's getPayload if the def differs,
            // and dropped if the case has no def.
            if (p == null) {
                // If new CaseDef payloadDef not NULL, allocate new!
                if (cd.payloadDef != null) {
                    p = cd.payloadDef.getPayload();
                    field.set(payload, p);
                }
            }
            else { // field Payload p !== null
                // If New CaseDef payloadDef == NULL, p = null !
                if (cd.payloadDef == null) {
                    // The field is cleared before p is released, so the owning payload no longer
                    // refers to it afterwards.
                    field.set(payload, (Payload) null);
                    p.release();
                    p = null;
                }
                // If New CaseDef payloadDef <> Old, p = release/getNew !
                else if (!cd.payloadDef.equals(p.getDef())) {
                    p.release();
                    p = cd.payloadDef.getPayload();
                    field.set(payload, p);
                }
            }
            // A case without a def reads nothing and consumes 0 bytes.
            if (p == null) return 0;
            p = cd.payloadDef.read(in, available, payload, p);
            // The byte count given back to the caller is derived from the sub-payload's content by
            // getSize, not counted from the stream.
            return cd.payloadDef.getSize(p);
        }
        catch (IllegalAccessException iae) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName
                    + " Illegal Access!";
            log.fatal(msg, iae);
            throw new NullPointerException(msg);
        }
    }

    /**
     * PayloadDef.write calls every member's prepareToWrite before any member's write. Switch
     * fields changed here therefore reach the output even when they are written ahead of this
     * member.
     */
    public void prepareToWrite(Payload payload) {
        Payload p = null;
        try {
            p = (Payload) field.get(payload);
            if (p != null) {
                p.getDef().prepareToWrite(p);
            }
        }
        catch (IllegalAccessException iae) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName
                    + " Illegal Access!";
            log.fatal(msg, iae);
            throw new NullPointerException(msg);
        }
        // With a reverse lookup, the switch fields are derived from the sub-payload. The case for
        // its def, or inverse0 when it is absent, supplies constants whose setTo takes each
        // current switch value and returns its replacement.
        if (inverse != null) {
            CaseDef cd = _find(p);
            // Null here means the sub-payload's def, or its absence, is covered by no case.
            if (cd == null) {
                String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName
                        + " Not Found inverse SWITCH Transform! Check CaseDef's!";
                log.fatal(msg);
                throw new NullPointerException(msg);
            }
            try {
                // A switch is touched only when both the case has a constant for it and the switch
                // field exists.
                if (cd.const1 != null && switchField1 != null) {
                    int v = switchField1.getInt(payload);
                    v = cd.const1.setTo(v);
                    switchField1.setInt(payload, v);
                }
            }
            catch (IllegalAccessException iae) {
                String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + switchVarName1
                        + " Illegal Access!";
                log.fatal(msg, iae);
                throw new NullPointerException(msg);
            }
            try {
                if (cd.const2 != null && switchField2 != null) {
                    int v = switchField2.getInt(payload);
                    v = cd.const2.setTo(v);
                    switchField2.setInt(payload, v);
                }
            }
            catch (IllegalAccessException iae) {
                String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + switchVarName2
                        + " Illegal Access!";
                log.fatal(msg, iae);
                throw new NullPointerException(msg);
            }
        }
        else {
            // Without a reverse lookup the switch values cannot be derived, so they are only
            // checked, and only when debug logging is on; with debug off nothing is validated.
            if (log.isDebugEnabled()) {
                int switch1 = 0;
                try {
                    if (switchField1 != null) {
                        switch1 = switchField1.getInt(payload);
                    }
                }
                catch (IllegalAccessException iae) {
                    String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + switchVarName1
                            + " Illegal Access!";
                    log.fatal(msg, iae);
                    throw new NullPointerException(msg);
                }
                int switch2 = 0;
                try {
                    if (switchField2 != null) {
                        switch2 = switchField2.getInt(payload);
                    }
                }
                catch (IllegalAccessException iae) {
                    String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + switchVarName2
                            + " Illegal Access!";
                    log.fatal(msg, iae);
                    throw new NullPointerException(msg);
                }
                // The case is chosen exactly as read would choose it. The checks below then
                // require the field to be absent for a def-less case, present otherwise, and to
                // carry the very def of the case.
                CaseDef cd = _find(switch1, switch2);
                if (cd == null) {
                    String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", switch fields=["
                            + switchVarName1 + ":" + switchVarName2 + "] not match any CaseDef for field=" + fieldName;
                    log.fatal(msg);
                    throw new NullPointerException(msg);
                }
                else {
                    // Proccess CASE !
                    // First -- check if NULL match -> field must be = null !
                    if (cd.payloadDef == null && p != null) {
                        String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", switch fields=["
                                + switchVarName1 + ":" + switchVarName2 + "] match NULL for field=" + fieldName
                                + ", but field is NOT NULL!";
                        log.fatal(msg);
                        throw new NullPointerException(msg);
                    }
                    // Second -- check if NOT_NULL match -> field not = null!
                    if (cd.payloadDef != null && p == null) {
                        String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", switch fields=["
                                + switchVarName1 + ":" + switchVarName2 + "] match Not Null for field=" + fieldName
                                + ", but field is NULL!";
                        log.fatal(msg);
                        throw new NullPointerException(msg);
                    }
                    // Third -- check if PayloadDef != for our field Payload and case payloadDef not_null
                    if (cd.payloadDef != null && !cd.payloadDef.equals(p.getDef())) {
                        String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", switch fields=["
                                + switchVarName1 + ":" + switchVarName2 + "] match CaseDef, but field=" + fieldName
                                + " Definition are not SAME!";
                        log.fatal(msg);
                        throw new NullPointerException(msg);
                    }
                }
            }
        }
    }

    protected void write(Payload payload, DataOutput out) throws IOException {
        try {
            Payload p = (Payload) field.get(payload);
            // An absent sub-payload writes nothing, matching the 0 that getSize and read report
            // for it.
            if (p == null) return;
            p.write(out);
        }
        catch (IllegalAccessException iae) {
            String msg = "BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName
                    + " Illegal Access!";
            log.fatal(msg, iae);
            throw new NullPointerException(msg);
        }
    }
}
