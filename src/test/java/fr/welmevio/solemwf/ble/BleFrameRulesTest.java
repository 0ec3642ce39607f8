/*
 * Checks FrameManager's frame rules without any screen: requests it builds, whether an answer ends
 * a command, error reports, and the status, fault, program and station-name parsers. The product's
 * software version chooses the generation: 2.1 builds old frames ending in a checksum, 3.2 and
 * 5.1.4 frames without one. Each answer is built by hand with old() or ng(), then passed in order
 * to getResultBundle, and the test reads the named entries of the Bundle it returns.
 */
package fr.welmevio.solemwf.ble;

import static fr.welmevio.solemwf.Screens.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** FrameManager's rules on frames a module sends: checksums, errors, end of answers, the parsers. */
@RunWith(RobolectricTestRunner.class)
public class BleFrameRulesTest {

    /**
     * The version is set on the product first, since the FrameManager is built from the product
     * that already carries it.
     */
    private static FrameManager frames(Product product, String software) {
        product.mMD.setVSoft(software);
        return new FrameManager(app(), product);
    }

    private static Bundle read(FrameManager frames, byte[]... answers) {
        // Answers are passed in the order given, as a list of frames for one command.
        return frames.getResultBundle(new ArrayList<>(Arrays.asList(answers)));
    }

    /** An old generation frame: its 16-bit sum, low byte first, ends it. */
    private static byte[] old(int... bytes) {
        byte[] f = new byte[bytes.length + 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
            // Each byte is added unsigned, so 0xF9 counts 249, not -7.
            sum += bytes[i] & 0xFF;
        }
        // Only the low 16 bits are kept: old(0x0D, 0, 0) sums to 13 and ends 0D 00, and old(0xF9,
        // 3, 0, 0x98, 0x96, 0x7F) sums to 681 and ends A9 02.
        f[bytes.length] = (byte) sum;
        f[bytes.length + 1] = (byte) (sum >> 8);
        return f;
    }

    private static byte[] ng(int... bytes) {
        // Newer frames are their bytes as given, with no checksum appended.
        byte[] f = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
        }
        return f;
    }

    @Test
    public void oldGenerationRequestsEndWithTheirSumAndUseTheCommandsOfTheirOutputCount() {
        FrameManager frames = frames(new BLIS(), "2.1");
        // The key 9999999 appears as 0x98 0x96 0x7F, high byte first, after 0xF9, a count of 3 and
        // a zero byte.
        assertArrayEquals(old(0xF9, 3, 0, 0x98, 0x96, 0x7F), frames.installEndRequest(9999999).get(0));
        assertArrayEquals(old(0x0D, 0, 0), frames.statusRequest(6).get(0));
        // The status request command differs with the output count asked for: 6 outputs use 0x0D,
        // 12 use 0x29.
        assertArrayEquals(old(0x29, 0, 0), frames.statusRequest(12).get(0));
        assertArrayEquals(old(0x2B, 4, 0, 9, 2, 0, 15), frames.manualRunValveRequest(2, 15, 9).get(0));
    }

    @Test
    public void anErrorAnswerEndsTheCommandAndIsReportedSaveUnknownFaultReads() {
        FrameManager ng = frames(new BLIP(), "5.1.4");
        // An answer with 0xF0 as its third byte carries its error code in the fourth byte.
        byte[] refused = ng(0x3C, 1, 0xF0, 4);
        assertTrue(ng.isLastAnswerForCommand(refused));
        assertEquals(Arrays.asList("4"), read(ng, refused).getStringArrayList("erreurs"));
        // The same error mark after a 0x1A command is not reported in erreurs.
        assertNull(read(ng, ng(0x1A, 1, 0xF0, 4)).getStringArrayList("erreurs"));
        // Old frames keep the same layout before their checksum, giving error 2 here.
        assertEquals(Arrays.asList("2"), read(frames(new BLIS(), "2.1"), old(0x0E, 1, 0xF0, 2)).getStringArrayList("erreurs"));
    }

    @Test
    public void aNextGenerationStreamEndsAtItsFrameZeroAndOtherAnswersAtOnce() {
        FrameManager ng = frames(new BLIP(), "5.1.4");
        // A 0x3C stream answer with a non-zero third byte says more frames follow; the frame with
        // 0 ends it.
        assertFalse(ng.isLastAnswerForCommand(ng(0x3C, 16, 2, 0x40)));
        assertTrue(ng.isLastAnswerForCommand(ng(0x3C, 16, 0, 0)));
        assertTrue(ng.isLastAnswerForCommand(ng(0x1A, 3, 0, 0, 0)));
        // The 3.2 status answer ends at once, without counting frames down.
        assertTrue(frames(new BLIS(), "3.2").isLastAnswerForCommand(ng(0x3C, 8, 0x40, 0, 80, 0, 0, 0, 0, 0)));
    }

    @Test
    public void anOldGenerationStatusGivesTheRainDelayBatteryLevelAndAlarms() {
        // off, clock fault; 5 days of rain delay across bytes 1 and 2; battery 4.5 V
        Bundle read = read(frames(new BLIS(), "2.1"), old(0x0E, 6, 0, 0x30, 0x00, 0x50, 0, 45, 0));
        Bundle status = read.getBundle("statut");
        assertEquals("OFF", status.getString("etat"));
        assertEquals("5", status.getString("delai"));
        assertEquals("0", status.getString("batterie"));
        assertEquals("pileheure", read.getBundle("informations").getString("alarme"));

        // 12 outputs: output 11 run by hand, 75 minutes left, battery 7.2 V
        status = read(frames(new BLIS(), "2.1"), old(0x2A, 7, 0, 0x40, 11, 0x20, 0x00, 75, 72, 0)).getBundle("statut");
        // The output number 11 is read from the fifth byte of the frame.
        assertEquals("11", status.getString("encoursvoie"));
        assertEquals("manuel", status.getString("origine"));
        // 75 minutes left are shown as hours and minutes, 01:15.
        assertEquals("01:15", status.getString("dureerestante"));
        assertEquals("3", status.getString("batterie"));
    }

    @Test
    public void aV3StatusIsReadFromItsThirdByte() {
        // on, by hand, 2 days of delay, battery 8 V, program 1, output 4, 25 minutes left
        Bundle status = read(frames(new BLIS(), "3.2"), ng(0x3C, 8, 0x40, 0x82, 80, 0, 1, 4, 0, 25)).getBundle("statut");
        assertEquals("on", status.getString("etat"));
        assertEquals("manuel", status.getString("origine"));
        assertEquals("2", status.getString("delai"));
        assertEquals("5", status.getString("batterie"));
        assertEquals(1, status.getInt("encourspgm"));
        assertEquals("4", status.getString("encoursvoie"));
        // 25 minutes left are shown as 00:25.
        assertEquals("00:25", status.getString("dureerestante"));
    }

    @Test
    public void aNextGenerationStatusTakesTheTimeOfAHighOutputFromItsLastFrame() {
        byte[] first = new byte[18];
        first[0] = 0x3C;
        first[1] = 16;
        // The third byte counts the frames left: 2, then 1 in middle, then 0 in last.
        first[2] = 2;
        first[3] = 0x40;
        first[9] = 9;                                   // output 9 runs
        first[10] = 80;
        byte[] middle = Arrays.copyOf(first, 18);
        // The middle frame keeps only its first bytes, so the remaining time is not read from it.
        Arrays.fill(middle, 3, 18, (byte) 0);
        middle[2] = 1;
        byte[] last = Arrays.copyOf(middle, 18);
        last[2] = 0;
        last[7] = 0x0E;                                 // output 9: 3601 s at [6..8]
        last[8] = 0x11;
        // 3601 s is 1 h 0 min 1 s, shown as 01:01: seconds are dropped.
        Bundle status = read(frames(new BLIP(), "5.1.4"), first, middle, last).getBundle("statut");
        assertEquals("9", status.getString("encoursvoie"));
        assertEquals("01:01", status.getString("dureerestante"));
    }

    @Test
    public void stationFaultsAreListedFromOneUp() {
        // Stations are numbered from 1 with bit 0 lowest: 0x81 in the last byte gives stations 1
        // and 8, and 0x05 in the byte before gives 9 and 11.
        assertEquals("1,8,9,11", read(frames(new BLIP(), "5.1.4"), ng(0x1A, 3, 0, 0x05, 0x81))
                .getBundle("informations").getString("defautsvoies"));
        // In the old frame, 0x02 in the last byte is bit 1, station 2.
        assertEquals("2", read(frames(new BLIS(), "2.1"), old(0x1A, 3, 0, 0, 0x00, 0x02))
                .getBundle("informations").getString("defautsvoies"));
    }

    @Test
    public void aV3ProgramGivesItsDurationsInMinutesAndItsUnusedStartTimes() {
        FrameManager v3 = frames(new BLIS(), "3.2");
        // 0x0168 is 360 minutes, 6:00, while 0x05A0 is 1440, one whole day, read back as -1 for an
        // unused start time.
        byte[] starts = Arrays.copyOf(ng(0x3A, 17, 1, 3, 0x01, 0x68, 0x05, 0xA0), 20);   // program B: 6:00, then 1440
        byte[] durations = Arrays.copyOf(ng(0x3A, 17, 1, 4, 0, 0, 0, 20), 20);            // station 2: 20 minutes
        IrrigationProgram b = (IrrigationProgram) read(v3, starts, durations).getParcelableArrayList("programmes").get(1);
        assertEquals(360, b.getStartTimes()[0]);
        assertEquals(-1, b.getStartTimes()[1]);
        // The 20 minutes come back as 1200, 20 times 60.
        assertEquals(1200, b.getDureeStation(1));
    }

    @Test
    public void aNextGenerationStationNameIsJoinedFromItsTwoHalves() {
        byte[] first = ng(0x36, 17, 1, 4);
        // Third byte 1 marks the first half and 0 the last; the fourth byte, 4, picks the fifth
        // station.
        byte[] second = ng(0x36, 17, 0, 4);
        first = Arrays.copyOf(first, 20);
        second = Arrays.copyOf(second, 20);
        System.arraycopy("POTAGER DU FOND ".getBytes(), 0, first, 4, 16);
        // The second half holds 3 bytes followed by zeros, and the zeros do not appear in the
        // name.
        System.arraycopy("EST".getBytes(), 0, second, 4, 3);
        IrrigationStation five = (IrrigationStation) read(frames(new BLIP(), "5.1.4"), first, second)
                .getParcelableArrayList("voies").get(4);
        // The 16 bytes of the first half, trailing space included, are joined to the second half's
        // text.
        assertEquals("POTAGER DU FOND EST", five.getName());
    }
}
