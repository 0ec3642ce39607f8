/*
 * Maps an integer client code to a fixed set of fifteen Bluetooth LE UUIDs, grouped as NR, IS, IP,
 * IP_2 and OL, each with a base, read and write entry. The constructor first gives every field the
 * UUID built from two zero longs. A switch on the code then overwrites the groups that code uses,
 * so a getter never returns null. After construction nothing reassigns the fields, and the getters
 * just hand back the chosen values. Only codes 3 and 8 fill IP_2, and code 6 and unknown codes
 * keep every default.
 */
package fr.welmevio.blelink.bl;

import java.util.UUID;

public class BleUUID {

    /**
     * Public and static, unlike the per-code constants below, so it does not depend on the client
     * code passed to the constructor, and no getter returns it.
     */
    public static final UUID UUID_WELMEVIO_DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");

    // Code client 1
    private static final UUID UUID_WELMEVIO_BL_NR = UUID.fromString("A3EB0001-8C8C-B87A-827D-9BF3DE08084A");
    private static final UUID UUID_WELMEVIO_BL_NR_READ = UUID.fromString("A3EB0002-8C8C-B87A-827D-9BF3DE08084A");
    private static final UUID UUID_WELMEVIO_BL_NR_WRITE = UUID.fromString("A3EB0003-8C8C-B87A-827D-9BF3DE08084A");

    /**
     * As in every group of three here, the three UUIDs share all digits except the end of the
     * first field: 0001 for the base entry, 0002 for _READ and 0003 for _WRITE.
     */
    private static final UUID UUID_WELMEVIO_BL_IP = UUID.fromString("108B0001-EAB5-BC09-D0EA-0B8F467CE8EE");
    private static final UUID UUID_WELMEVIO_BL_IP_READ = UUID.fromString("108B0002-EAB5-BC09-D0EA-0B8F467CE8EE");
    private static final UUID UUID_WELMEVIO_BL_IP_WRITE = UUID.fromString("108B0003-EAB5-BC09-D0EA-0B8F467CE8EE");

    private static final UUID UUID_WELMEVIO_BL_IS = UUID.fromString("B34F0001-FD88-CD28-B224-E7DCF862EDD4");
    private static final UUID UUID_WELMEVIO_BL_IS_READ = UUID.fromString("B34F0002-FD88-CD28-B224-E7DCF862EDD4");
    private static final UUID UUID_WELMEVIO_BL_IS_WRITE = UUID.fromString("B34F0003-FD88-CD28-B224-E7DCF862EDD4");

    private static final UUID UUID_WELMEVIO_BL_OL = UUID.fromString("49600001-0A67-0A09-627E-42CD67E4CC34");
    private static final UUID UUID_WELMEVIO_BL_OL_READ = UUID.fromString("49600002-0A67-0A09-627E-42CD67E4CC34");
    private static final UUID UUID_WELMEVIO_BL_OL_WRITE = UUID.fromString("49600003-0A67-0A09-627E-42CD67E4CC34");


    // Code client 2
    private static final UUID UUID_JARDIBRIC_BL_NR = UUID.fromString("FD6B0001-BDE8-342D-EE9D-4241142AE0D1");
    private static final UUID UUID_JARDIBRIC_BL_NR_READ = UUID.fromString("FD6B0002-BDE8-342D-EE9D-4241142AE0D1");
    private static final UUID UUID_JARDIBRIC_BL_NR_WRITE = UUID.fromString("FD6B0003-BDE8-342D-EE9D-4241142AE0D1");

    private static final UUID UUID_JARDIBRIC_BL_IP = UUID.fromString("1E4E0001-5CFF-9612-7BA1-25EAC0A5E9FB");
    private static final UUID UUID_JARDIBRIC_BL_IP_READ = UUID.fromString("1E4E0002-5CFF-9612-7BA1-25EAC0A5E9FB");
    private static final UUID UUID_JARDIBRIC_BL_IP_WRITE = UUID.fromString("1E4E0003-5CFF-9612-7BA1-25EAC0A5E9FB");

    private static final UUID UUID_JARDIBRIC_BL_IS = UUID.fromString("F3000001-788A-8A11-C78B-7C5F70E3ED1A");
    private static final UUID UUID_JARDIBRIC_BL_IS_READ = UUID.fromString("F3000002-788A-8A11-C78B-7C5F70E3ED1A");
    private static final UUID UUID_JARDIBRIC_BL_IS_WRITE = UUID.fromString("F3000003-788A-8A11-C78B-7C5F70E3ED1A");

    private static final UUID UUID_JARDIBRIC_BL_OL = UUID.fromString("8BD40001-F89D-B123-E3B5-56ADDE68D0FE");
    private static final UUID UUID_JARDIBRIC_BL_OL_READ = UUID.fromString("8BD40002-F89D-B123-E3B5-56ADDE68D0FE");
    private static final UUID UUID_JARDIBRIC_BL_OL_WRITE = UUID.fromString("8BD40003-F89D-B123-E3B5-56ADDE68D0FE");


    // Codes client 3 et 8
    private static final UUID UUID_KRAIN_BL_NR = UUID.fromString("A9B30001-DBE4-AE8D-79D6-AB804AA4D6CC");
    private static final UUID UUID_KRAIN_BL_NR_READ = UUID.fromString("A9B30002-DBE4-AE8D-79D6-AB804AA4D6CC");
    private static final UUID UUID_KRAIN_BL_NR_WRITE = UUID.fromString("A9B30003-DBE4-AE8D-79D6-AB804AA4D6CC");

    private static final UUID UUID_KRAIN_BL_IP = UUID.fromString("A4490001-332E-BBAE-A5E1-9D6BD1FDEA5B");
    private static final UUID UUID_KRAIN_BL_IP_READ = UUID.fromString("A4490002-332E-BBAE-A5E1-9D6BD1FDEA5B");
    private static final UUID UUID_KRAIN_BL_IP_WRITE = UUID.fromString("A4490003-332E-BBAE-A5E1-9D6BD1FDEA5B");
    /**
     * A second IP-style group with its own digits; only the branch for codes 3 and 8 assigns it,
     * and it goes to the IP_2 fields rather than the IP ones.
     */
    private static final UUID UUID_KRAIN_BL_IP_2 = UUID.fromString("35000001-E0B3-49B9-8894-F15884C2A72F");
    private static final UUID UUID_KRAIN_BL_IP_2_READ = UUID.fromString("35000002-E0B3-49B9-8894-F15884C2A72F");
    private static final UUID UUID_KRAIN_BL_IP_2_WRITE = UUID.fromString("35000003-E0B3-49B9-8894-F15884C2A72F");

    private static final UUID UUID_KRAIN_BL_IS = UUID.fromString("A8F30001-9761-9ED2-ED4C-FDA4B46B9693");
    private static final UUID UUID_KRAIN_BL_IS_READ = UUID.fromString("A8F30002-9761-9ED2-ED4C-FDA4B46B9693");
    private static final UUID UUID_KRAIN_BL_IS_WRITE = UUID.fromString("A8F30003-9761-9ED2-ED4C-FDA4B46B9693");

    // Codes client 4 et 5
    private static final UUID UUID_BEEWI_BL_NR = UUID.fromString("A3EB0001-8C8C-B87A-827D-9BF3DE08084A");
    /**
     * UUID compares by value, so these are equal under equals to the matching WELMEVIO NR
     * constants even though they are distinct constants.
     */
    private static final UUID UUID_BEEWI_BL_NR_READ = UUID.fromString("A3EB0002-8C8C-B87A-827D-9BF3DE08084A");
    private static final UUID UUID_BEEWI_BL_NR_WRITE = UUID.fromString("A3EB0003-8C8C-B87A-827D-9BF3DE08084A");



    /**
     * Per-instance selection; only the constructor assigns these, so an instance's values stay
     * fixed for its lifetime and all instances built with the same code hold equal UUIDs.
     */
    private UUID mUUID_BL_NR;
    private UUID mUUID_BL_NR_READ;
    private UUID mUUID_BL_NR_WRITE;
    private UUID mUUID_BL_IS;
    private UUID mUUID_BL_IS_READ;
    private UUID mUUID_BL_IS_WRITE;
    private UUID mUUID_BL_IP;
    private UUID mUUID_BL_IP_READ;
    private UUID mUUID_BL_IP_WRITE;
    /**
     * The IP_2 triple keeps its zero-built default for every code except 3 and 8, so for the other
     * codes its getters return that value rather than null.
     */
    private UUID mUUID_BL_IP_2;
    private UUID mUUID_BL_IP_2_READ;
    private UUID mUUID_BL_IP_2_WRITE;
    private UUID mUUID_BL_OL;
    private UUID mUUID_BL_OL_READ;
    private UUID mUUID_BL_OL_WRITE;


    /**
     * iCodeClientNo picks the UUID set; values with no case of their own, such as 0, 7 or a
     * negative number, fall to the default branch just like 6. Example: new BleUUID(2) sets twelve
     * fields from the JARDIBRIC constants (NR, IS, IP and OL, three each) and leaves the three
     * IP_2 fields at their defaults.
     */
    public BleUUID(int iCodeClientNo) {
        // Initialisation des UUID
        this.mUUID_BL_NR = new UUID(0,0);
        this.mUUID_BL_NR_READ = new UUID(0,0);
        this.mUUID_BL_NR_WRITE = new UUID(0,0);
        this.mUUID_BL_IS = new UUID(0,0);
        this.mUUID_BL_IS_READ = new UUID(0,0);
        this.mUUID_BL_IS_WRITE = new UUID(0,0);
        this.mUUID_BL_IP = new UUID(0,0);
        this.mUUID_BL_IP_READ = new UUID(0,0);
        this.mUUID_BL_IP_WRITE = new UUID(0,0);
        this.mUUID_BL_IP_2 = new UUID(0,0);
        this.mUUID_BL_IP_2_READ = new UUID(0,0);
        this.mUUID_BL_IP_2_WRITE = new UUID(0,0);
        this.mUUID_BL_OL = new UUID(0,0);
        this.mUUID_BL_OL_READ = new UUID(0,0);
        this.mUUID_BL_OL_WRITE = new UUID(0,0);

        // The defaults above must come first: each branch sets only some fields, and without them
        // the unset ones, such as IP_2 for code 1, would be null.
        switch (iCodeClientNo)
        {
            // Twelve assignments from the WELMEVIO constants; IP_2 is left at its default.
            case 1:
                this.mUUID_BL_NR = BleUUID.UUID_WELMEVIO_BL_NR;
                this.mUUID_BL_NR_READ = BleUUID.UUID_WELMEVIO_BL_NR_READ;
                this.mUUID_BL_NR_WRITE = BleUUID.UUID_WELMEVIO_BL_NR_WRITE;
                this.mUUID_BL_IS = BleUUID.UUID_WELMEVIO_BL_IS;
                this.mUUID_BL_IS_READ = BleUUID.UUID_WELMEVIO_BL_IS_READ;
                this.mUUID_BL_IS_WRITE = BleUUID.UUID_WELMEVIO_BL_IS_WRITE;
                this.mUUID_BL_IP = BleUUID.UUID_WELMEVIO_BL_IP;
                this.mUUID_BL_IP_READ = BleUUID.UUID_WELMEVIO_BL_IP_READ;
                this.mUUID_BL_IP_WRITE = BleUUID.UUID_WELMEVIO_BL_IP_WRITE;
                this.mUUID_BL_OL = BleUUID.UUID_WELMEVIO_BL_OL;
                this.mUUID_BL_OL_READ = BleUUID.UUID_WELMEVIO_BL_OL_READ;
                this.mUUID_BL_OL_WRITE = BleUUID.UUID_WELMEVIO_BL_OL_WRITE;
                break;
            // Same shape as case 1, using the JARDIBRIC constants.
            case 2:
                this.mUUID_BL_NR = BleUUID.UUID_JARDIBRIC_BL_NR;
                this.mUUID_BL_NR_READ = BleUUID.UUID_JARDIBRIC_BL_NR_READ;
                this.mUUID_BL_NR_WRITE = BleUUID.UUID_JARDIBRIC_BL_NR_WRITE;
                this.mUUID_BL_IS = BleUUID.UUID_JARDIBRIC_BL_IS;
                this.mUUID_BL_IS_READ = BleUUID.UUID_JARDIBRIC_BL_IS_READ;
                this.mUUID_BL_IS_WRITE = BleUUID.UUID_JARDIBRIC_BL_IS_WRITE;
                this.mUUID_BL_IP = BleUUID.UUID_JARDIBRIC_BL_IP;
                this.mUUID_BL_IP_READ = BleUUID.UUID_JARDIBRIC_BL_IP_READ;
                this.mUUID_BL_IP_WRITE = BleUUID.UUID_JARDIBRIC_BL_IP_WRITE;
                this.mUUID_BL_OL = BleUUID.UUID_JARDIBRIC_BL_OL;
                this.mUUID_BL_OL_READ = BleUUID.UUID_JARDIBRIC_BL_OL_READ;
                this.mUUID_BL_OL_WRITE = BleUUID.UUID_JARDIBRIC_BL_OL_WRITE;
                break;
            // Both codes share one branch, the only one that sets all fifteen fields, so new
            // BleUUID(3) and new BleUUID(8) return equal values from every getter.
            case 3:
            case 8:
                this.mUUID_BL_NR = BleUUID.UUID_KRAIN_BL_NR;
                this.mUUID_BL_NR_READ = BleUUID.UUID_KRAIN_BL_NR_READ;
                this.mUUID_BL_NR_WRITE = BleUUID.UUID_KRAIN_BL_NR_WRITE;
                this.mUUID_BL_IS = BleUUID.UUID_KRAIN_BL_IS;
                this.mUUID_BL_IS_READ = BleUUID.UUID_KRAIN_BL_IS_READ;
                this.mUUID_BL_IS_WRITE = BleUUID.UUID_KRAIN_BL_IS_WRITE;
                this.mUUID_BL_IP = BleUUID.UUID_KRAIN_BL_IP;
                this.mUUID_BL_IP_READ = BleUUID.UUID_KRAIN_BL_IP_READ;
                this.mUUID_BL_IP_WRITE = BleUUID.UUID_KRAIN_BL_IP_WRITE;
                // OL utilise les UUID IP
                this.mUUID_BL_OL = BleUUID.UUID_KRAIN_BL_IP;
                this.mUUID_BL_OL_READ = BleUUID.UUID_KRAIN_BL_IP_READ;
                this.mUUID_BL_OL_WRITE = BleUUID.UUID_KRAIN_BL_IP_WRITE;
                // IP_2 is assigned in this branch and nowhere else.
                this.mUUID_BL_IP_2 = BleUUID.UUID_KRAIN_BL_IP_2;
                this.mUUID_BL_IP_2_READ = BleUUID.UUID_KRAIN_BL_IP_2_READ;
                this.mUUID_BL_IP_2_WRITE = BleUUID.UUID_KRAIN_BL_IP_2_WRITE;
                break;
            // Codes 4 and 5 assign the same values. Since the BEEWI NR triple equals the WELMEVIO NR
            // triple, both end up with exactly the same UUID set as code 1.
            case 4:
                this.mUUID_BL_NR = BleUUID.UUID_BEEWI_BL_NR;
                this.mUUID_BL_NR_READ = BleUUID.UUID_BEEWI_BL_NR_READ;
                this.mUUID_BL_NR_WRITE = BleUUID.UUID_BEEWI_BL_NR_WRITE;
                // From here on the case reuses the WELMEVIO constants directly, since BEEWI
                // constants exist only for the NR group.
                this.mUUID_BL_IS = BleUUID.UUID_WELMEVIO_BL_IS;
                this.mUUID_BL_IS_READ = BleUUID.UUID_WELMEVIO_BL_IS_READ;
                this.mUUID_BL_IS_WRITE = BleUUID.UUID_WELMEVIO_BL_IS_WRITE;
                this.mUUID_BL_IP = BleUUID.UUID_WELMEVIO_BL_IP;
                this.mUUID_BL_IP_READ = BleUUID.UUID_WELMEVIO_BL_IP_READ;
                this.mUUID_BL_IP_WRITE = BleUUID.UUID_WELMEVIO_BL_IP_WRITE;
                this.mUUID_BL_OL = BleUUID.UUID_WELMEVIO_BL_OL;
                this.mUUID_BL_OL_READ = BleUUID.UUID_WELMEVIO_BL_OL_READ;
                this.mUUID_BL_OL_WRITE = BleUUID.UUID_WELMEVIO_BL_OL_WRITE;
                break;
            case 5:
                this.mUUID_BL_NR = BleUUID.UUID_BEEWI_BL_NR;
                this.mUUID_BL_NR_READ = BleUUID.UUID_BEEWI_BL_NR_READ;
                this.mUUID_BL_NR_WRITE = BleUUID.UUID_BEEWI_BL_NR_WRITE;
                this.mUUID_BL_IS = BleUUID.UUID_WELMEVIO_BL_IS;
                this.mUUID_BL_IS_READ = BleUUID.UUID_WELMEVIO_BL_IS_READ;
                this.mUUID_BL_IS_WRITE = BleUUID.UUID_WELMEVIO_BL_IS_WRITE;
                this.mUUID_BL_IP = BleUUID.UUID_WELMEVIO_BL_IP;
                this.mUUID_BL_IP_READ = BleUUID.UUID_WELMEVIO_BL_IP_READ;
                this.mUUID_BL_IP_WRITE = BleUUID.UUID_WELMEVIO_BL_IP_WRITE;
                this.mUUID_BL_OL = BleUUID.UUID_WELMEVIO_BL_OL;
                this.mUUID_BL_OL_READ = BleUUID.UUID_WELMEVIO_BL_OL_READ;
                this.mUUID_BL_OL_WRITE = BleUUID.UUID_WELMEVIO_BL_OL_WRITE;
                break;
            // Case 6 has no statements of its own and behaves exactly like an unknown code; for
            // example, new BleUUID(6) and new BleUUID(99) end up with identical fields.
            case 6:
            default:
                // Les UUID restent nuls
                break;
        }
    }

    /**
     * Returns either the static constant chosen in the constructor or the zero-built default;
     * java.util.UUID is immutable, so sharing one object across instances lets no caller alter
     * another instance's value.
     */
    public UUID getUUID_BL_NR() {
        return mUUID_BL_NR;
    }

    public UUID getUUID_BL_NR_READ() {
        return mUUID_BL_NR_READ;
    }

    public UUID getUUID_BL_NR_WRITE() {
        return mUUID_BL_NR_WRITE;
    }

    public UUID getUUID_BL_IS() {
        return mUUID_BL_IS;
    }

    public UUID getUUID_BL_IS_READ() {
        return mUUID_BL_IS_READ;
    }

    public UUID getUUID_BL_IS_WRITE() {
        return mUUID_BL_IS_WRITE;
    }

    /**
     * For codes 3 and 8 this returns the same UUID as getUUID_BL_OL, because that branch copies
     * the IP triple into the OL fields.
     */
    public UUID getUUID_BL_IP() {
        return mUUID_BL_IP;
    }

    public UUID getUUID_BL_IP_READ() {
        return mUUID_BL_IP_READ;
    }

    public UUID getUUID_BL_IP_WRITE() {
        return mUUID_BL_IP_WRITE;
    }

    /**
     * Non-default only for codes 3 and 8; every other code yields the zero-built UUID here and in
     * the two getters below.
     */
    public UUID getUUID_BL_IP_2() {
        return mUUID_BL_IP_2;
    }

    public UUID getUUID_BL_IP_2_READ() {
        return mUUID_BL_IP_2_READ;
    }

    public UUID getUUID_BL_IP_2_WRITE() {
        return mUUID_BL_IP_2_WRITE;
    }

    /**
     * For codes 1, 2, 4 and 5 the OL group has its own constants; for codes 3 and 8 it mirrors IP.
     */
    public UUID getUUID_BL_OL() {
        return mUUID_BL_OL;
    }

    public UUID getUUID_BL_OL_READ() {
        return mUUID_BL_OL_READ;
    }

    /**
     * Last of the fifteen getters; the class has no setters, so the OL write UUID cannot change
     * after construction.
     */
    public UUID getUUID_BL_OL_WRITE() {
        return mUUID_BL_OL_WRITE;
    }
}
