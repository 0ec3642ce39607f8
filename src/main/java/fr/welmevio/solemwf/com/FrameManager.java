/*
 * Builds the byte frames the app sends to the controllers and turns their reply frames back into
 * Bundles and model objects. Legacy requests carry a frame index byte and two checksum bytes
 * filled by updateChecksum; the NG and V3 builders send header plus data with no checksum slots.
 * getResultBundle is the entry point for replies: it resets the shared state, runs checkAnswer
 * over every reply, and only if none reports an error passes each reply to manageAnswer.
 * manageAnswer routes by reply code minus one to a parser that writes into the shared bundles,
 * mIrrigationData, mLinesArray, mRecMisting and the month and calendar fields. Several parsers
 * keep state between frames, so replies must be handed over in the order received.
 */
package fr.welmevio.solemwf.com;

import android.os.Bundle;

import fr.welmevio.solemwf.App;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStartEnd;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelaySlot;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class FrameManager {

	/**
	 * Ascending thresholds for batteryToLevel, which returns how many of them the reading reaches,
	 * so the level runs from 0 to 5.
	 */
	public static final int[] BATTERY_LEVELS = {60, 65, 70, 75, 80};

	/**
	 * Command codes are the first byte of a request; a reply carries the same code plus one, which
	 * is why manageAnswer and isLastAnswerForCommand subtract one before comparing.
	 */
	public static final byte CMD_ID = 0x01;
	public static final byte CMD_SET_TIME = 0x03;
	public static final byte CMD_WRITE_CONFIG_NR = 0x07;
	public static final byte CMD_READ_CONFIG_NR = 0x09;
	public static final byte CMD_WRITE_NAME = 0x0B;
	public static final byte CMD_MODE_INSTALL = (byte)0xF5;
	public static final byte CMD_INSTALL_CODE = (byte)0xF7;
	public static final byte CMD_INSTALL_NAME = (byte)0xF3;
	public static final byte CMD_BOOTLOADER = (byte)0xF1;
	public static final byte CMD_INSTALL_END = (byte)0xF9;
	public static final byte CMD_RD_UUID = (byte)0xE3;
	public static final byte CMD_ID_V2 = 0x0F;

	/**
	 * Status and manual commands come in a base form and a form used for products with 9 or 12
	 * stations; getStatusCmd and getManualCmd choose between them.
	 */
	public static final byte CMD_STATUT = 0x0D;
	public static final byte CMD_STATUT_9_12 = 0x29;
	public static final byte CMD_MANUAL = 0x05;
	public static final byte CMD_MANUAL_9_12 = 0x2B;

	/**
	 * Legacy multi-program configuration commands; the IT byte of each frame selects which program
	 * half or which output the frame carries.
	 */
	public static final byte CMD_WRITE_CONFIG_IP_IS = 0x11;
	public static final byte CMD_READ_CONFIG_IP_IS = 0x13;
	public static final byte CMD_RESET_VALVE_IS = 0x19;

	/**
	 * Relay-line (OL) commands; status replies to the manual and status reads are parsed as 9-byte
	 * blocks by status_OL_Answer.
	 */
	public static final byte CMD_WR_OL = 0x15;
	public static final byte CMD_RD_OL = 0x17;
	public static final byte CMD_STATUT_NG = 0x3B;
	public static final byte CMD_MODE_NR = 0x27;
	public static final byte CMD_RD_STAT_OL = 0x1B;
	public static final byte CMD_MAN_OL = 0x1D;

	/**
	 * NG program and output-name commands; replies to the read commands arrive as several frames
	 * whose IT counts down to zero.
	 */
	public static final byte CMD_WR_PRG_NAME = 0x2F;
	public static final byte CMD_MANUAL_NG = 0x31;
	public static final byte CMD_WR_OUTPUT_NAME_NG = 0x33;
	public static final byte CMD_RD_OUTPUT_NAME_NG = 0x35;
	public static final byte CMD_WR_PRG_NG = 0x37;
	public static final byte CMD_RD_PRG_NG = 0x39;

	/**
	 * Characteristics, code and misting commands; CMD_RD_CARAC is among the NG commands whose
	 * reply spans several frames.
	 */
	public static final byte CMD_WR_CODE = (byte)0xE1;
	public static final byte CMD_WR_CARAC = 0x3F;
	public static final byte CMD_RD_CARAC = 0x41;
	public static final byte CMD_WR_CONFIG_BRUM = 0x23;
	public static final byte CMD_RD_CONFIG_BRUM = 0x25;
	public static final byte CMD_MAN_BRUM = 0x21;

	/**
	 * Error value that checkAnswer ignores when it answers CMD_RESET_VALVE_IS.
	 */
	public static final byte ERR_UNKNOWN_CMD = 0x04;
	/**
	 * Unsigned value of the IT byte that marks an error reply (0xF0); isLastAnswerForCommand also
	 * treats it as the end of a multi-frame reply.
	 */
	protected static final int ERROR_NACK = 240;

	/**
	 * Byte positions in a frame: command code, length, frame index (IT) and the first data byte.
	 */
	protected static final int INDEX_CODE = 0;
	protected static final int INDEX_LENGTH = 1;
	protected static final int INDEX_IT = 2;
	protected static final int INDEX_DATA = 3;

	/**
	 * Header plus checksum size of a legacy frame: three header bytes and two checksum bytes, as
	 * in the five-byte read requests; toBinRelayLine sizes its frames as length byte plus this
	 * amount.
	 */
	protected static final int ENCAP_LENGTH = 5;

	/**
	 * One Bundle per relay line, filled by status_OL_Answer; emptied by getResultBundle and
	 * returned as "statut" for type 0x42 products instead of the single status bundle.
	 */
	public ArrayList<Bundle> mStatusArray;
	/**
	 * Output reported as running by the IT 2 frame of an NG status reply; the IT 1 and IT 0 frames
	 * read it to find which three-byte slot holds its remaining time, so IT 2 must be parsed
	 * before them, which the counting-down frame order gives.
	 */
	protected int mSortieIrrigationEnCours = 0;
	/**
	 * Working copy of stations and programs built from replies; getResultBundle replaces both
	 * arrays with 12 fresh entries before parsing.
	 */
	protected IrrigationData mIrrigationData = null;
	/**
	 * Master valve delay read from the characteristics reply; -1 means it was not received.
	 */
	protected int mTempoMasterValve = -1;
	/**
	 * Twelve monthly water budgets, reset to 100 each by getResultBundle; readCaracAnswer fills
	 * months 0-6 from IT 1 and months 7-11 from IT 0.
	 */
	protected int[] mMonthWB = null;
	/**
	 * Programming type, taken from the product at the start of getResultBundle and overwritten by
	 * the characteristics reply.
	 */
	protected int mProgrammationType = 0;
	/**
	 * Day and month of the calendar day off from the characteristics reply; -1 until one is
	 * received.
	 */
	protected byte calendarDayOffDay = (byte) -1;
	protected byte calendarDayOffMonth = (byte) -1;

	/**
	 * iProgram and firstITforProgram track the program whose NG read frames readConfigAnswerNG is
	 * consuming; -1 in both means no program is in progress, and frames for any other program are
	 * dropped until the last frame of the current one resets them.
	 */
	protected int iProgram = -1;
	protected int firstITforProgram = -1;
	/**
	 * First half of a name split over two reply frames, kept until the second frame arrives and is
	 * appended to it.
	 */
	protected byte[] firstPartOfProgramName;
	protected byte[] firstPartOfOutputName;
	
	/**
	 * Used only to read the application package name in writeCaracRequest and getResultBundle.
	 */
	private App mApp = null;

	/**
	 * Product whose type and generation decide which parsers run; also the source of the relay ON
	 * times updated while reading NG relay lines.
	 */
	public Product mProduct;
	public Bundle mInfoBundle;
	public Bundle mStatusBundle;
	public Bundle mValveBundle;
	public Bundle mProgramBundle;
	/**
	 * Error values from checkAnswer as decimal strings; a non-empty list makes getResultBundle
	 * skip all parsing.
	 */
	public ArrayList<String> mErrorsArray;
	/**
	 * Four relay lines; left null here and created by getResultBundle or by the relay parsers on
	 * first use.
	 */
	public RelayLine[] mLinesArray;
	public MistingData mRecMisting;

	/**
	 * Creates empty bundles and a 12-entry irrigation data object; the station and program arrays
	 * themselves are rebuilt on each getResultBundle call.
	 */
	public FrameManager(App p_App, Product product) {
		mApp = p_App;
		mProduct = product;
		mInfoBundle = new Bundle();
		mStatusBundle = new Bundle();
		mValveBundle = new Bundle();
		mProgramBundle = new Bundle();
		mErrorsArray = new ArrayList<String>(1);
		mLinesArray = null;
		mRecMisting = new MistingData();
		mIrrigationData = new IrrigationData(12);
	}

	public ArrayList<String> getErrorsArray(){
		return mErrorsArray;
	}

	public Bundle getInfoBundle() {
		return mInfoBundle;
	}

	public Bundle getStatusBundle() {
		return mStatusBundle;
	}

	public Bundle getValveBundle() {
		return mValveBundle;
	}

	public Bundle getProgramBundle() {
		return mProgramBundle;
	}
	/**
	 * Joins three bytes, most significant first, into an unsigned 24-bit value; each byte is
	 * masked so its sign bit cannot spread, e.g. 0x01, 0x02, 0x03 gives 0x010203 = 66051.
	 */
	public int bytes2bigendian(byte high, byte medium, byte low){
		int result = 0;
		result |= low & 0xff;
		result += (medium << 8) & 0xff00;
		result += (high << 16) & 0xff0000;
		return result;
	}

	/**
	 * Writes the checksum into each frame of the list in place; the NG builders never call it,
	 * since their frames have no checksum slots.
	 */
	protected static void updateChecksum(ArrayList<byte[]> trames){
		for (byte[] trame : trames) {
			updateChecksum(trame);
		}
	}

	/**
	 * Keeps the two received checksum bytes, recomputes the checksum into the same positions and
	 * compares; after the call the frame holds the computed bytes, and frames of two bytes or
	 * fewer return false.
	 */
	protected static boolean isChecksumValid(byte[] trame){
		boolean bRet = false;
		
		// Vérifier que la trame possède au moins le CRC en 2 derniers octets
		if (trame.length > 2) {
			byte c1 = trame[ trame.length-2 ];
			byte c2 = trame[ trame.length-1 ];
			
			// Calculer le CRC de cette trace
			updateChecksum(trame);
			
			// Comparer le CRC de la trame et celui calculé
			if (c1 == trame[ trame.length-2 ] && c2 == trame[ trame.length-1 ]) {
				bRet = true;
			} else {
				bRet = false;
			}
		}
		return bRet;
	}
	
	
	
	/**
	 * Sums every byte but the last two as unsigned values and stores the sum low byte then high
	 * byte, e.g. {0x01, 0, 2, 0, 0} sums to 3 and becomes {0x01, 0, 2, 3, 0}; for the frame sizes
	 * built here, at most 20 bytes, the sum stays under 65536 so both bytes are exact.
	 */
	protected static void updateChecksum(byte[] trame) {
		int checksum = 0;
		for( int i = 0; i < trame.length - 2; i++ ) {
			// convert to positive byte value (between 0 & 255)
			int temp = trame[i] & 0xff;
			checksum += temp;
		}
		trame[trame.length - 2] = (byte) (checksum % 256);
		trame[trame.length - 1] = (byte) (checksum / 256);
	}

	/**
	 * Unsigned 16-bit value from a high and a low byte, e.g. 0x05, 0xDC gives 1500.
	 */
	protected static int intValue( byte fort, byte faible ) {
		int val = (faible & 0xff);
		val = val + ((fort << 8) & 0xff00);
		return val;
	}

	/**
	 * Unsigned 24-bit value from three bytes, most significant first, e.g. 0x00, 0x0E, 0x8D gives
	 * 3725.
	 */
	protected static int int3Value( byte fort, byte med, byte faible ) {
		int val = (faible & 0xff);
		val = val + ((med << 8) & 0xff00);
		val = val + ((fort << 16) & 0xff0000);
		return val;
	}

	/**
	 * Byte read as unsigned 0-255, e.g. (byte) 0xF0 gives 240 rather than -16.
	 */
	protected static int byteValue( byte val ) {
		int ret = val & 0xff;
		return ret;
	}

	/**
	 * Products with 9 or 12 stations use CMD_MANUAL_9_12, whose reply manageAnswer parses as a
	 * 7-byte status; every other count uses CMD_MANUAL.
	 */
	protected byte getManualCmd( int nbStation) {
		byte cmd = CMD_MANUAL;
		if( nbStation == 9 || nbStation == 12 ) {
			cmd = CMD_MANUAL_9_12;
		}
		return cmd;
	}

	/**
	 * Same choice as getManualCmd for the status read; the 9/12 reply is parsed as 7 status bytes
	 * instead of 6.
	 */
	protected byte getStatusCmd( int nbStation) {
		byte cmd = CMD_STATUT;
		if( nbStation == 9 || nbStation == 12 ) {
			cmd = CMD_STATUT_9_12;
		}
		return cmd;
	}

	/**
	 * Three frames with IT 0, 1 and 2; identificationAnswer reads IT 0 as address and serial, IT 1
	 * as name and IT 2 as status, and IT 2 reads back the serial stored by IT 0, so those replies
	 * must be processed in that order.
	 */
	public ArrayList<byte[]> identificationRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		trames.add(new byte[]{CMD_ID, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_ID, 0, 1, 0, 0});
		trames.add(new byte[]{CMD_ID, 0, 2, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG identification request followed by the UUID read; neither frame has a checksum.
	 */
	public ArrayList<byte[]> identificationRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		trames.add(new byte[]{CMD_ID_V2, 1, 0});
		trames.addAll(readUUID());
		return trames;
	}

	/**
	 * Year is sent as an offset from 1900 so it fits in one byte, and the month is shifted by one
	 * because Calendar months start at 0; the last two bytes hold the checksum.
	 */
	public ArrayList<byte[]> setTimeRequest() {
		Calendar now = Calendar.getInstance();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_SET_TIME, 6, 0
				, (byte)(now.get(Calendar.YEAR)-1900)
				, (byte)(now.get(Calendar.MONTH)+1)
				, (byte)(now.get(Calendar.DAY_OF_MONTH))
				, (byte)(now.get(Calendar.HOUR_OF_DAY))
				, (byte)(now.get(Calendar.MINUTE))
				, (byte)(now.get(Calendar.SECOND))
				, (byte)(0)
				, (byte)(0)
		});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * Same date layout as setTimeRequest, without checksum bytes.
	 */
	public ArrayList<byte[]> setTimeRequestNG() {
		Calendar now = Calendar.getInstance();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_SET_TIME, 6, 0
				, (byte)(now.get(Calendar.YEAR)-1900)
				, (byte)(now.get(Calendar.MONTH)+1)
				, (byte)(now.get(Calendar.DAY_OF_MONTH))
				, (byte)(now.get(Calendar.HOUR_OF_DAY))
				, (byte)(now.get(Calendar.MINUTE))
				, (byte)(now.get(Calendar.SECOND))
		});
		return trames;
	}

	/**
	 * Twenty-byte frame: three header bytes, fifteen name bytes and two checksum bytes; the name
	 * in the platform default charset is cut to 15 bytes and shorter names stay zero padded.
	 */
	public ArrayList<byte[]> writeNameRequest(String name) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();
		trames.add(new byte[]{CMD_WRITE_NAME, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		System.arraycopy(nameToTransmit, 0, trames.get(0), 3, Math.min(nameToTransmit.length, trames.get(0).length-3-2));
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG name frame with no IT byte: the name starts at index 2 and up to 16 bytes fill the rest
	 * of the frame.
	 */
	public ArrayList<byte[]> writeNameRequestNG(String name) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();
		trames.add(new byte[]{CMD_WRITE_NAME, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		System.arraycopy(nameToTransmit, 0, trames.get(0), 2, Math.min(nameToTransmit.length, trames.get(0).length-2));
		return trames;
	}

	/**
	 * Legacy request with no data bytes: header plus checksum only.
	 */
	public ArrayList<byte[]> bootloaderRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_BOOTLOADER, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG form with a length of one and a single zero data byte.
	 */
	public ArrayList<byte[]> bootloaderRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_BOOTLOADER, 1, 0});
		return trames;
	}

	/**
	 * Same layout and 15-byte limit as writeNameRequest, under the install naming command.
	 */
	public ArrayList<byte[]> installNameRequest(String name) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();
		trames.add(new byte[]{CMD_INSTALL_NAME, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		System.arraycopy(nameToTransmit, 0, trames.get(0), 3, Math.min(nameToTransmit.length, trames.get(0).length-3-2));
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG install name: name bytes start at index 2 and the tmv value is placed in the last byte of
	 * the frame.
	 */
	public ArrayList<byte[]> installNameRequestNG(String name, int tmv) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();
		trames.add(new byte[]{CMD_INSTALL_NAME, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) tmv});
		System.arraycopy(nameToTransmit, 0, trames.get(0), 2, Math.min(nameToTransmit.length, trames.get(0).length-2));
		return trames;
	}

	/**
	 * Legacy request with no data; the reply is parsed by installCodeAnswer.
	 */
	public ArrayList<byte[]> installCodeRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_INSTALL_CODE, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	/**
	 * Legacy request with no data bytes to enter install mode.
	 */
	public ArrayList<byte[]> modeInstallRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_MODE_INSTALL, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	/**
	 * Sends the low 24 bits of the code most significant byte first, e.g. 0x123456 becomes 0x12,
	 * 0x34, 0x56, followed by the checksum.
	 */
	public ArrayList<byte[]> installEndRequest( int code ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_INSTALL_END, 3, 0, (byte) (code >> 16), (byte) (code >> 8), (byte) code, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	/**
	 * Same three code bytes, placed straight after the length byte with no IT byte or checksum.
	 */
	public ArrayList<byte[]> installEndRequestNG( int code ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_INSTALL_END, 3, (byte) (code >> 16), (byte) (code >> 8), (byte) code});
		return trames;
	}
	
	/**
	 * Code write for NG products, with the same three-byte layout as installEndRequestNG.
	 */
	public ArrayList<byte[]> writeCodeNG( int code ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_WR_CODE, 3, (byte) (code >> 16), (byte) (code >> 8), (byte) code});
		return trames;
	}

	/**
	 * NG and V3 products carry the code without an IT byte and go to installCodeAnswerNG; legacy
	 * replies give it only in frame IT 0, at bytes 3-5, and a short reply is dropped by the catch,
	 * leaving "bluetoothkey" unset.
	 */
	public void installCodeAnswer( byte[] answer ){
		Bundle infoBundle = getInfoBundle();
		
		if (mProduct.isBluetoothAndNextGen() || mProduct.isBluetoothAndV3())
		{
			installCodeAnswerNG(answer);
		}
		else
		{
			try {
				switch( answer[INDEX_IT] ) {
				case 0 :
					int code = bytes2bigendian(answer[3], answer[4], answer[5]);
					infoBundle.putInt("bluetoothkey", code );
					break;
				default:
					break;
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Code sits at bytes 2-4 because NG replies have no IT byte.
	 */
	public void installCodeAnswerNG( byte[] answer ){
		Bundle infoBundle = getInfoBundle();
		try {
			int code = bytes2bigendian(answer[2], answer[3], answer[4]);
			infoBundle.putInt("bluetoothkey", code );
			
		} catch (Exception e) {}
	}

	/**
	 * Parses the three legacy identification frames into the info bundle; any short or malformed
	 * frame is dropped by the outer catch.
	 */
	protected void identificationAnswer( byte[] answer ){
		Bundle infoBundle = getInfoBundle();
		try {
			switch( answer[INDEX_IT] ) {

				case 0 :
					// Six address bytes become twelve upper-case hex digits.
					String macAdr = String.format("%02X%02X%02X%02X%02X%02X"
					, answer[INDEX_DATA]
					, answer[INDEX_DATA+1]
					, answer[INDEX_DATA+2]
					, answer[INDEX_DATA+3]
					, answer[INDEX_DATA+4]
					, answer[INDEX_DATA+5]
					);
					infoBundle.putString("adressemac", macAdr);
	
					// Type and output count are read unsigned, then reused as the first four hex
					// digits of the serial.
					int type = byteValue( answer[INDEX_DATA+6] );
					int nbValves = byteValue( answer[INDEX_DATA+7] );
	
					infoBundle.putString("hardware", String.format("%c", answer[INDEX_DATA+8]) );
					infoBundle.putString("software", String.format("%d.%d", answer[INDEX_DATA+9], answer[INDEX_DATA+10]) );
	
					// Serial is type, output count, the last six hex digits of the address, then
					// data bytes 12 and 11 in that order; e.g. type 0x22 with 8 outputs starts
					// "2208".
					infoBundle.putString("numeroserie", String.format("%02X%02X%s%02X%02X"
							, type
							, nbValves
							, macAdr.substring(6)
							, answer[INDEX_DATA+12]
							, answer[INDEX_DATA+11])
							);
					break;
	
				case 1:
					int lg = 0;
					// Counts name bytes up to the first zero, scanning at most from index 3 to 17.
					for( int i = INDEX_DATA; i < 18 ; i++ ) {
						if( answer[i] != 0 )
							lg++;
						else
							break;
					}
	
					byte[] nameBytes = new byte[lg];
					System.arraycopy(answer, INDEX_DATA, nameBytes, 0, nameBytes.length);
					infoBundle.getString("numeroserie").substring(0,2);
					try {
						String name = new String(nameBytes, "UTF-8");
						infoBundle.putString("nom", name);
					} catch (UnsupportedEncodingException uee) {
					}
					break;
	
				case 2 :
					// Type and output count are parsed back from the first four hex digits of the
					// serial, so this frame depends on the IT 0 frame having been parsed earlier.
					String typeHexa = infoBundle.getString("numeroserie").substring(0,2);
					int type2 = Integer.parseInt(typeHexa,16);
					String nbOutPutsHexa = infoBundle.getString("numeroserie").substring(2,4);
					int nbOutPuts = Integer.parseInt(nbOutPutsHexa,16);
					
					byte[] statut;
					// Status length picks the parser in statusAnswer: type 0x42 takes 9 bytes for
					// relay lines, type 0x22 with 9 or 12 outputs takes 7, others take 6.
					if (type2 == 0x42) {
						statut = new byte[9];
					} else if (type2 == 0x22 && (nbOutPuts == 9 || nbOutPuts == 12)) {
						statut = new byte[7];
					} else {
						statut = new byte[6];
					}
					System.arraycopy(answer, INDEX_DATA, statut, 0, statut.length);
					statusAnswer(statut);
					break;
	
				default :
					break;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * NG identification puts the name in frame IT 0 and the address in IT 1, the reverse of the
	 * legacy order.
	 */
	protected void identificationAnswerNG( byte[] answer ){
		Bundle infoBundle = getInfoBundle();
		
		try {
			switch( answer[INDEX_IT] ) {
				case 0:
					int lg = 0;
					for( int i = INDEX_DATA; i < 18 ; i++ ) {
						if( answer[i] != 0 )
							lg++;
						else
							break;
					}
	
					byte[] nameBytes = new byte[lg];
					// Name bytes start at index 3, counted up to the first zero before index 18.
					System.arraycopy(answer, 3, nameBytes, 0, nameBytes.length);
					try {
						String name = new String(nameBytes, "UTF-8");
						infoBundle.putString("nom", name);
					} catch (UnsupportedEncodingException uee) {
					}
					break;
	
				case 1 :
					String macAdr = String.format("%02X%02X%02X%02X%02X%02X"
					, answer[INDEX_DATA]
					, answer[INDEX_DATA+1]
					, answer[INDEX_DATA+2]
					, answer[INDEX_DATA+3]
					, answer[INDEX_DATA+4]
					, answer[INDEX_DATA+5]
					);
					infoBundle.putString("adressemac", macAdr);
	
					int type = byteValue( answer[INDEX_DATA+6] );
					int nbValves = byteValue( answer[INDEX_DATA+7] );
	
					infoBundle.putString("hardware", String.format("%c", answer[INDEX_DATA+8]) );
					infoBundle.putString("software", String.format("%d.%d.%d", answer[INDEX_DATA+9], answer[INDEX_DATA+10], answer[INDEX_DATA+11]) );
					// Same serial layout as the legacy parser, moved one byte on because the
					// software version here has three parts.
					infoBundle.putString("numeroserie", String.format("%02X%02X%s%02X%02X"
							, type
							, nbValves
							, macAdr.substring(6)
							, answer[INDEX_DATA+13]
							, answer[INDEX_DATA+12])
							);
					break;
	
				default :
					break;
			}
		} catch (Exception e) {}
	}

	/**
	 * An error reply has IT 0xF0 and length 1 with the error value in the first data byte; a
	 * non-zero value is added to the errors list as a decimal string and returned.
	 */
	protected int checkAnswer( byte[] answer ){
		int error = 0;
		// Vérifier que la réponse à une Structure indiquant une erreur
		// [code commande+1] [Taille] [Erreur] [Code Erreur]
		if (	       answer.length > 3
				&&     byteValue(answer[INDEX_IT]) == ERROR_NACK
				&& answer[INDEX_LENGTH] == 1              ) {

			// Read as a signed byte, so values above 127 are negative but still non-zero.
			error = answer[INDEX_DATA];
	
			// Ignorer la commande inconnue en réponse à CMD_RESET_VALVE_IS
			if ( error == ERR_UNKNOWN_CMD && (answer[INDEX_CODE] - 1) == CMD_RESET_VALVE_IS) {
				// Unknown-command replies to CMD_RESET_VALVE_IS are accepted; zeroing the code
				// byte makes manageAnswer see code -1 and ignore the frame.
				error = 0;
				answer[INDEX_CODE] = 0;
			}
		}
		
		if (error != 0) {
			getErrorsArray().add(String.format("%d", error));
		}
		
		return error;
	}

	/**
	 * Routes a reply by its code minus one to the matching parser; codes shared by NG and V3
	 * products are split on the product generation, write acknowledgements are ignored, and any
	 * exception drops the frame.
	 */
	protected void manageAnswer( byte[] answer ){
		try {
			// Legacy status replies are cut to fixed lengths here because statusAnswer chooses its
			// layout from the array length alone.
			switch( answer[INDEX_CODE]-1 ) {
			case CMD_SET_TIME:
				break;
				
			case CMD_ID :
				identificationAnswer(answer);
				break;
			case CMD_ID_V2 :
				if (mProduct.isBluetoothAndNextGen())
				{
					identificationAnswerNG(answer);
				}
				else
				{
					identificationAnswerV3(answer);
				}
				break;

			case CMD_BOOTLOADER :
				break;
				
			case CMD_RD_UUID	:
				readUUIDanswer(answer);
				break;
			
			case CMD_INSTALL_END:
				break;
	
			case CMD_WRITE_CONFIG_NR:
				break;
	
			case CMD_READ_CONFIG_NR:
				readConfig_NR_Answer(answer);
				break;
	
			case CMD_WRITE_CONFIG_IP_IS:
				break;
	
			case CMD_READ_CONFIG_IP_IS:
				readConfig_IP_IS_Answer(answer);
				break;
	
			case CMD_WRITE_NAME :  // Nommmage
				break;
	
			case CMD_INSTALL_NAME :  // Nommmage pendant l'install
				break;
	
			case CMD_RESET_VALVE_IS :  // Lecture des défauts sur le système IP
				cmdResetValveAnswer(answer);
				break;
	
			case CMD_INSTALL_CODE :
				installCodeAnswer(answer);
				break;
	
			case CMD_MODE_INSTALL:
				break;
	
			case CMD_STATUT:
				byte[] statut = new byte[6];
				System.arraycopy(answer, INDEX_DATA, statut, 0, statut.length);
				statusAnswer(statut);
				break;
	
			case CMD_MANUAL_9_12:
			case CMD_STATUT_9_12:
				byte[] statut_9_12 = new byte[7];
				System.arraycopy(answer, INDEX_DATA, statut_9_12, 0, statut_9_12.length);
				statusAnswer(statut_9_12);
				break;
	
			case CMD_MANUAL:
			case CMD_MAN_BRUM:
				byte[] statutNG = new byte[6];
				System.arraycopy(answer, INDEX_DATA, statutNG, 0, statutNG.length);
				statusAnswer(statutNG);
				break;
	
			case CMD_MANUAL_NG:
				if (mProduct.isBluetoothAndNextGen())
				{
					statusAnswerNG(answer);
				}
				else
				{
					// On V3 products this status has no IT byte, so the 8 status bytes are copied
					// from index 2 rather than from the data index.
					byte[] statut_NG = new byte[8];
					System.arraycopy(answer, INDEX_IT, statut_NG, 0, statut_NG.length);
					statusAnswer(statut_NG);
				}
				break;
	
			case CMD_WR_OL:
				break;
	
			case CMD_STATUT_NG:
				if (mProduct.isBluetoothAndNextGen())
				{
					statusAnswerNG(answer);
				}
				else
				{
					byte[] statut_NG = new byte[8];
					System.arraycopy(answer, INDEX_IT, statut_NG, 0, statut_NG.length);
					statusAnswer(statut_NG);
				}
				break;
	
			case CMD_RD_OL:
				readConfig_OL_Answer(answer);
				break;
	
			case CMD_MODE_NR:
				break;
	
			case CMD_MAN_OL:
			case CMD_RD_STAT_OL:
				// Relay status is four two-byte line entries after one alarm byte, hence 9 bytes.
				byte[] statutOl = new byte[9];
				System.arraycopy(answer, INDEX_DATA, statutOl, 0, statutOl.length);
				status_OL_Answer(statutOl);
				break;
			
			case CMD_WR_PRG_NAME:
				break;
			
			case CMD_WR_OUTPUT_NAME_NG:
				break;
			
			case CMD_RD_OUTPUT_NAME_NG:
				if (mProduct.isBluetoothAndNextGen())
				{
					outputNameReadAnswerNG(answer);
				}
				else
				{
					valveReadAnswerV3(answer);
				}
				break;
			
			case CMD_WR_PRG_NG:
				break;
			
			case CMD_RD_PRG_NG:
				if (mProduct.isBluetoothAndNextGen())
				{
					readConfigAnswerNG(answer);
				}
				else
				{
					readConfigAnswerV3(answer);
				}
				break;
			
			case CMD_WR_CODE:
				break;
	
			case CMD_WR_CARAC:
				break;
	
			case CMD_RD_CARAC:
				readCaracAnswer(answer);
				break;
	
			case CMD_WR_CONFIG_BRUM:
				break;
	
			case CMD_RD_CONFIG_BRUM:
				readCfgBrumAnswer(answer);
				break;
	
			default:
				break;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Hex-encodes every byte after the two header bytes, e.g. data 0x0A, 0xFF gives "0AFF".
	 */
	public void readUUIDanswer( byte[] answer ){
		Bundle infoBundle = getInfoBundle();
		String uuid = "";
		for( int i = 2; i < answer.length; i++ ) {
			uuid += String.format("%02X",answer[i]);
		}
		infoBundle.putString("uuid", uuid);
	}
	
	/**
	 * Legacy commands and non-NG products get one reply per request; an NG multi-frame reply ends
	 * when its IT reaches zero or when it is the 0xF0 error frame.
	 */
	public boolean isLastAnswerForCommand(byte[] bytes) {
		int command = bytes[INDEX_CODE]-1;
		return !isNGCommand(command)
				|| !mProduct.isBluetoothAndNextGen()
				|| (bytes[INDEX_IT] == 0x00)
				|| (bytes[INDEX_IT] == (byte)0xf0);
	}
	
	/**
	 * Commands whose NG reply spans several frames counting down to IT zero.
	 */
	public static boolean isNGCommand(int command) {
		boolean isNGCommand = false;
		switch (command) {
			case (CMD_ID_V2):
			case (CMD_MANUAL_NG):
			case (CMD_RD_OUTPUT_NAME_NG):
			case (CMD_RD_PRG_NG):
			case (CMD_STATUT_NG):
			case (CMD_RD_CARAC):
				isNGCommand = true;
				break;
			default:
				break;
		}
		return isNGCommand;
	}
	
	/**
	 * Returns true for every frame, whatever its contents.
	 */
	public static boolean isResponseExpected(byte[] bytes) {
		return true;
	}

	/**
	 * Counts thresholds the reading reaches, e.g. 72 passes 60, 65 and 70 and gives 3; 80 or more
	 * gives 5, below 60 gives 0, and a byte above 127 reads as negative and gives 0.
	 */
	protected static int batteryToLevel( byte tension ) {
		int level = 0;
		// The loop has no body because the level is the loop counter itself.
		for( ; level < BATTERY_LEVELS.length && tension >= BATTERY_LEVELS[level]; level++ ) {
			// this loop is on purpose !!!
		}
		return level;
	}

	/**
	 * Legacy mode frame: data byte 1 selects misting, 0 irrigation.
	 */
	public ArrayList<byte[]> modeRequest( boolean mistingMode ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		if (mistingMode) {
			trames.add(new byte[]{CMD_MODE_NR, 1, 0, 1, 0, 0});
		} else {
			trames.add(new byte[]{CMD_MODE_NR, 1, 0, 0, 0, 0});
		}
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG mode frame with the same 1 or 0 as its only data byte.
	 */
	public ArrayList<byte[]> modeRequestNG( boolean mistingMode ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		if (mistingMode) {
			trames.add(new byte[]{CMD_MODE_NR, 1, 1});
		} else {
			trames.add(new byte[]{CMD_MODE_NR, 1, 0});
		}
		return trames;
	}

	/**
	 * Legacy manual frames share one layout: sub-command in the first data byte, then a valve or
	 * program number and two duration bytes; this request sends sub-command 0x01.
	 */
	public ArrayList<byte[]> manualOnRequest(int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{getManualCmd(nbStation), 4, 0, 0x01, 0, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG manual frames hold a sub-command, an output or program number and a three-byte duration;
	 * this request uses sub-command 0x80 with no parameters.
	 */
	public ArrayList<byte[]> manualOnRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_MANUAL_NG, 5, (byte) 0x80, 0x00, 0x00, 0x00, 0x00});
		return trames;
	}

	/**
	 * Delay 255 is sent as 0 and any other value is sent as its low byte, e.g. 3 stays 3.
	 */
	public ArrayList<byte[]> manualOffRequest(int theDelay, int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		if (theDelay == 255) {
			theDelay = 0;
		}
		trames.add(new byte[]{getManualCmd(nbStation), 4, 0, 0x02, (byte) (theDelay & 0xff), 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG off request with the same 255 to 0 rule, delay in the fourth data byte.
	 */
	public ArrayList<byte[]> manualOffRequestNG(int theDelay) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		if (theDelay == 255) {
			theDelay = 0;
		}
		trames.add(new byte[]{CMD_MANUAL_NG, 5, (byte) 0xC0, 0x00
				, (byte)(theDelay & 0xff)
				, 0x00, 0x00});
		return trames;
	}

	/**
	 * Legacy stop uses sub-command 0x03 with no parameters.
	 */
	public ArrayList<byte[]> manualStopRequest(int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{getManualCmd(nbStation), 4, 0, 0x03, 0, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG stop uses sub-command 0x10 with no parameters.
	 */
	public ArrayList<byte[]> manualStopRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_MANUAL_NG, 5, 0x10, 0x00, 0x00, 0x00, 0x00});
		return trames;
	}

	/**
	 * Duration goes in two bytes, high first, so only its low 16 bits are sent, e.g. 90 becomes
	 * 0x00, 0x5A.
	 */
	public ArrayList<byte[]> manualRunValveRequest(int numValve, int theduration, int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{getManualCmd(nbStation), 4, 0, 0x09, (byte) numValve, (byte) (theduration >> 8), (byte) (theduration & 0xff), 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG run of one valve: duration in three bytes, high first, e.g. 3725 becomes 0x00, 0x0E,
	 * 0x8D.
	 */
	public ArrayList<byte[]> manualRunValveRequestNG(int numValve, int theduration) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_MANUAL_NG, 5, 0x13, (byte) numValve, (byte) (theduration >> 16), (byte) (theduration >> 8), (byte) theduration});
		return trames;
	}

	/**
	 * Program number in the second data byte; the duration bytes stay zero.
	 */
	public ArrayList<byte[]> manualRunProgramRequest(int numProgram, int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{getManualCmd(nbStation), 4, 0, 0x0B, (byte)numProgram, 0, 0x0, 0x0, 0x0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG program start with sub-command 0x14 and the program number; no duration.
	 */
	public ArrayList<byte[]> manualRunProgramRequestNG(int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_MANUAL_NG, 5, 0x14, (byte) numProgram, 0x00, 0x00, 0x00});
		return trames;
	}

	/**
	 * Command chosen by station count, so the reply length matches what manageAnswer copies for
	 * it.
	 */
	public ArrayList<byte[]> statusRequest(int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{getStatusCmd(nbStation), 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG status read; its reply comes in three frames, IT 2 down to 0, parsed by statusAnswerNG.
	 */
	public ArrayList<byte[]> statusRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_STATUT_NG, 1, 0});
		return trames;
	}

	/**
	 * Chooses a layout from the array length: 9 bytes go to relay status, 8 bytes use bit 0x10 of
	 * byte 0 to pick misting, shorter arrays use bit 0x08 for misting, else 6 or 7 bytes
	 * irrigation; "modebrumisation" is set on every path except the 9-byte one.
	 */
	protected void statusAnswer( byte[] status ){
		Bundle staBundle = getStatusBundle();
		try {
			// Only the identification IT 2 frame of a type 0x42 product produces 9 bytes here.
			if( status.length == 9){
				status_OL_Answer( status );
			}
			else if(status.length == 8){
				if( (status[0] & 0x10) == 0x10) {
					staBundle.putBoolean("modebrumisation", true);
					statusAnswerMistingNG(status);
				}
				else{
					staBundle.putBoolean("modebrumisation", false);
					statusAnswerIrri8bytes( status );
				}
			}
			else if( (status[0] & 0x08) == 0x08) {
				// Other lengths than 6 or 7 set the mode flag in the else branch but are not
				// parsed further.
				staBundle.putBoolean("modebrumisation", true);
				statusAnswerMisting(status);
			} else {
				staBundle.putBoolean("modebrumisation", false);
				if( status.length == 6){
					statusAnswerIrri6bytes(status);
				} else if( status.length == 7){
					statusAnswerIrri7bytes(status);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Parses the three NG status frames: IT 2 holds the general state and remaining times for
	 * outputs 1-2, IT 1 for outputs 3-7, IT 0 for outputs 8-12, each time three bytes with the top
	 * nibble of the first cleared.
	 */
	protected void statusAnswerNG( byte[] answer ){
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle = getInfoBundle();
		int IT = answer[INDEX_IT];
		switch (IT) {
			case 0 :
				//finEnCours
				try{
					// Only the output chosen by the IT 2 frame is decoded; for output 10 the slot
					// index is 2, so bytes data+6 to data+8 are read.
					if(mSortieIrrigationEnCours > 7 && mSortieIrrigationEnCours <= 12) {
						int indiceSortie = mSortieIrrigationEnCours - 8;
						int dureeRestante = int3Value(	(byte) (answer[INDEX_DATA + 0 + (indiceSortie * 3)] & 0x0F),
								answer[INDEX_DATA + 1 + (indiceSortie * 3)],
								answer[INDEX_DATA + 2 + (indiceSortie * 3)]);

						// Seconds become hours and minutes rounded up, e.g. 3725 gives 1 hour, 2
						// minutes plus a 5-second remainder, shown as "01:03".
						int hour = (dureeRestante / 3600);
						int minute = (dureeRestante % 3600) / 60;
						if ((dureeRestante % 60) != 0)
							minute++;

						statusBundle.putString("dureerestante", String.format("%02d:%02d", hour, minute)); // heure
					}

				} catch (Exception e) {}
				break;

			case 1 :
				//finEnCours
				try{
					if(mSortieIrrigationEnCours > 2 && mSortieIrrigationEnCours <= 7) {
						int indiceSortie = mSortieIrrigationEnCours - 3;
						int dureeRestante = int3Value(	(byte) (answer[INDEX_DATA + 0 + (indiceSortie * 3)] & 0x0F),
								answer[INDEX_DATA + 1 + (indiceSortie * 3)],
								answer[INDEX_DATA + 2 + (indiceSortie * 3)]);

						int hour = (dureeRestante / 3600);
						int minute = (dureeRestante % 3600) / 60;
						if ((dureeRestante % 60) != 0)
							minute++;

						statusBundle.putString("dureerestante", String.format("%02d:%02d", hour, minute)); // heure
					}

				} catch (Exception e) {}
				break;

			// General state frame: flag bits of the first data byte, rain delay, program, output
			// and battery.
			case 2 :
				try {
					int origine;

					// sonde
					if ((answer[INDEX_DATA + 0] & 0x80) == 0x80)
						statusBundle.putString("sonde", "ouverte"); // ouverte

					// état
					if ((answer[INDEX_DATA + 0] & 0x40) == 0x40)
						statusBundle.putString("etat", "on"); // ON
					else
						statusBundle.putString("etat", "OFF"); // OFF

					// délai pluie
					int rainDelay = answer[INDEX_DATA + 1] & 0x3F;
					// Rain delay is the low six bits and is stored only for 1-15; other values
					// leave "delai" unset.
					if (rainDelay >= 1 && rainDelay <= 15) {
						statusBundle.putString("delai", String.format("%d", rainDelay)); // jour
					}

					// batterie
					statusBundle.putString("batterie", String.format("%d", batteryToLevel(answer[INDEX_DATA + 7])));

					// Both alarms can be present and are then joined as "pileheure"; nothing is
					// stored when neither applies.
					String alarme = "";
					// pile

					if (answer[INDEX_DATA + 7] < 50)
						alarme += "pile";

					// défaut horaire
					if ((answer[INDEX_DATA + 0] & 0x20) == 0x20)
						alarme += "heure";

					if (!alarme.isEmpty())
						infoBundle.putString("alarme", alarme); // heure

					// origine
					statusBundle.putInt("encourspgm", answer[INDEX_DATA + 5]);

					// Stored for the IT 1 and IT 0 frames that follow, and kept across calls.
					mSortieIrrigationEnCours = answer[INDEX_DATA + 6];
					statusBundle.putString("encoursvoie", String.format("%d", mSortieIrrigationEnCours));
					// Low nibble of the first data byte: 1-4 is reported as manual, anything else
					// as configuration.
					origine = (answer[INDEX_DATA + 0]) & 0x0F;
					if (origine > 0 && origine < 5)
						statusBundle.putString("origine", "manuel");
					else
						statusBundle.putString("origine", "configuration");

					// Outputs 1 and 2 have their remaining times in this frame starting at data+9,
					// three bytes each.
					if (mSortieIrrigationEnCours > 0 && mSortieIrrigationEnCours <= 2) {
						int indiceSortie = mSortieIrrigationEnCours - 1;
						int dureeRestante = int3Value(	(byte) (answer[INDEX_DATA + 9 + (indiceSortie * 3)] & 0x0F),
								answer[INDEX_DATA + 10 + (indiceSortie * 3)],
								answer[INDEX_DATA + 11 + (indiceSortie * 3)]);

						int hour = (dureeRestante / 3600);
						int minute = (dureeRestante % 3600) / 60;
						if ((dureeRestante % 60) != 0)
							minute++;

						statusBundle.putString("dureerestante", String.format("%02d:%02d", hour, minute)); // heure
					}
				} catch (Exception e) {}
				break;

			default :
				break;
		}
	}

	 /**
	  * Legacy 6-byte status; "sonde" and "etat" are only written when their bits are set, so they
	  * can stay absent after the bundle is cleared.
	  */
	 public void statusAnswerIrri6bytes( byte[] status ){
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle = getInfoBundle();
		try {
			// Menu SOND
			if( (status[0] & 0x80) == 0x80 )
				statusBundle.putString("sonde", "ouverte"); // ouverte

			// Battery byte 4 and the clock bit 4 of byte 0 feed the alarm string.
			String alarme = "";
			if( status[4] < 50 )
				alarme += "pile";

			if( (status[0]>>4 & 0x01) == 0x01 )
				alarme += "heure";

			if( !alarme.isEmpty() )
				infoBundle.putString("alarme", alarme);

			// Menu ETAT
			if( (status[0]>>6 & 0x01) == 0x01 )
				statusBundle.putString("etat", "on"); // ON
			else if( (status[0]>>5 & 0x01) == 0x01 )
				statusBundle.putString("etat", "OFF"); // OFF

			// Menu DERNPG
			if( (status[0] & 0x03) == 0x03)
				statusBundle.putInt("encourspgm", 1); // 1 - 3

			// Menu ORGINE
			if( (status[1] & 0x20) == 0x20 )
				statusBundle.putString("origine", "manuel"); // manuel
			else
				statusBundle.putString("origine", "configuration"); // configuration

			// Menu DELAI PLUIE
			byte rainDelay = (byte) ((status[1] & 0x03) << 4);
			// Rain delay is split: low two bits of byte 1 give the high part, high nibble of byte
			// 2 the low part, e.g. 0x00 and 0xA0 give 10, while 0x01 and 0x20 give 18 and are not
			// stored.
			rainDelay |= (byte)((status[2]>>4) & 0x0F);
			if( rainDelay >= 1 && rainDelay <= 15 )
				statusBundle.putString("delai", String.format("%d", rainDelay)); // jour

			// Menu Encours (Valves IT)
			if( ((status[1]>>2) & 0x07) != 0 ) {
				// Bits 2-4 of byte 1 hold the running valve; zero means none and skips the
				// remaining time.
				statusBundle.putString("encoursvoie", String.format("%d", (status[1]>>2) & 0x07));

				if( (status[1] & 0x20) == 0 ) {
					statusBundle.putInt("encourspgm", 1); // 1 - 3
				}

				// Temps
				int dureeRestante = intValue( (byte)(status[2] & 0x0F), status[3] );
				// Remaining time is twelve bits of minutes, shown as hours and minutes, e.g. 135
				// becomes "02:15".
				statusBundle.putString("dureerestante", String.format("%02d:%02d", dureeRestante/60,dureeRestante%60)); // heure
			}

			// Menu BATERIES
			statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[4])));
		} catch (Exception e) {}
	}

	/**
	 * Legacy 7-byte status for 9 or 12 stations: the valve gets a full nibble of byte 1, so 1-15,
	 * and the later fields each move one byte on; battery is stored only while a valve runs.
	 */
	public void statusAnswerIrri7bytes( byte[] status ){
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle = getInfoBundle();
		try {
			if( (status[0] & 0x80) == 0x80 )
				statusBundle.putString("sonde", "ouverte"); // ouverte

			String alarme = "";
			if( status[5] < 50 )
				alarme += "pile";

			if( (status[0]>>4 & 0x01) == 0x01 )
				alarme += "heure";

			if( !alarme.isEmpty() )
				infoBundle.putString("alarme", alarme);

			// Menu ETAT
			if( (status[0]>>6 & 0x01) == 0x01 )
				statusBundle.putString("etat", "on"); // ON
			else if( (status[0]>>5 & 0x01) == 0x01 )
				statusBundle.putString("etat", "OFF"); // OFF

			// Menu DERNPG
			if( (status[0] & 0x03) == 0x03)
				statusBundle.putInt("encourspgm", 1); // 1 - 3

			// Menu ORGINE
			if( (status[2] & 0x20) == 0x20 )
				statusBundle.putString("origine", "manuel"); // manuel
			else
				statusBundle.putString("origine", "configuration"); // configuration

			// Menu Encours (Valves IT)
			if( (status[1] & 0x0F) != 0 ) {
				// Running valve from the low nibble, e.g. 0x0B gives "11".
				statusBundle.putString("encoursvoie", String.format("%d", status[1] & 0x0F));

				if( (status[2] & 0x20) == 0 ) {
					statusBundle.putInt("encourspgm", 1); // 1 - 3
				}

				// Temps
				int dureeRestante = intValue((byte) (status[3] & 0x0F), status[4]);
				statusBundle.putString("dureerestante", String.format("%02d:%02d"
						, (dureeRestante) / 60
						, (dureeRestante) % 60)); // heure

				// Menu BATERIES
				statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[5])));
			}

			// Menu DELAI PLUIE
			byte rainDelay = (byte) ((status[2] & 0x03) << 4);
			// Same split rain delay as the 6-byte layout, one byte later.
			rainDelay |= (byte) ((status[3] >> 4) & 0x0F);
			if( rainDelay >= 1 && rainDelay <= 15 )
				statusBundle.putString("delai", String.format("%d", rainDelay)); // jour
		} catch (Exception e) {}
	}

	/**
	 * Misting status from the 6- or 7-byte layout: low three bits of byte 0 give 1 on, 2 off, 3
	 * auto; other values leave "etat" unset.
	 */
	public void statusAnswerMisting( byte[] status ){
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle = getInfoBundle();
		try {
			String alarme = "";
			if( status[4] < 50 )
				alarme += "pile";

			if( (status[0]>>4 & 0x01) == 0x01 )
				alarme += "heure";

			if( !alarme.isEmpty() )
				infoBundle.putString("alarme", alarme);

			// Menu ETAT
			if( (status[0] & 0x07) == 0x01 )
				statusBundle.putString("etat", "on"); // ON
			else if( (status[0] & 0x07) == 0x02 )
				statusBundle.putString("etat", "off"); // OFF
			else if( (status[0] & 0x07) == 0x03 )
				statusBundle.putString("etat", "auto"); // auto

			// Menu BATERIES
			statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[4])));
		} catch (Exception e) {}
	}

	/**
	 * Misting status from the 8-byte layout, with the battery in byte 2 and the clock flag in bit
	 * 5 of byte 0.
	 */
	public void statusAnswerMistingNG( byte[] status ){
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle = getInfoBundle();
		try {
		String alarme = "";
		if( status[2] < 50 )
			alarme += "pile";

		if( (status[0]>>5 & 0x01) == 0x01 )
			alarme += "heure";

		if( !alarme.isEmpty() )
			infoBundle.putString("alarme", alarme);

		// Menu ETAT
		if( (status[0] & 0x07) == 0x01 )
			statusBundle.putString("etat", "on"); // ON
		else if( (status[0] & 0x07) == 0x02 )
			statusBundle.putString("etat", "off"); // OFF
		else if( (status[0] & 0x07) == 0x03 )
			statusBundle.putString("etat", "auto"); // auto

		// Menu BATERIES
		statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[2])));
		} catch (Exception e) {}
	}

	/**
	 * Irrigation status from the 8-byte layout: origin in bit 7 of byte 1, rain delay in its low
	 * six bits, program in the low nibble of byte 4, output in byte 5 and a 16-bit remaining time
	 * in bytes 6-7.
	 */
	public void statusAnswerIrri8bytes ( byte[] status ){
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle = getInfoBundle();
		try {
			// Menu SOND
			if( (status[0] & 0x80) == 0x80 )
				statusBundle.putString("sonde", "ouverte"); // ouverte

			// Menu ETAT
			if( (status[0] >> 6 & 0x01) == 0x01 )
				statusBundle.putString("etat", "on"); // ON
			else
				statusBundle.putString("etat", "OFF"); // OFF

			// Menu Défaut
			String alarme = "";
			// Défaut Pile Faible < 5V
			if (status[2] < 50)
				alarme += "pile";
			
			// Clock flag is bit 5 here, not bit 4 as in the 6- and 7-byte layouts.
			if ((status[0] >> 5 & 0x01) == 0x01)
				alarme += "heure"; // Défaut Horloge
			if (!alarme.isEmpty()) {
				infoBundle.putString("alarme", alarme);
			}

			// Menu ORGINE
			if( (status[1] & 0x80) == 0x80 )
				statusBundle.putString("origine", "manuel"); // manuel
			else
				statusBundle.putString("origine", "configuration"); // configuration

			// Menu DERNPG
			int programmeEnCours = status[4] & 0x0F;
			// Program is stored even when zero, unlike the shorter layouts.
			statusBundle.putInt("encourspgm", programmeEnCours); // 0 - 12

			// Menu Encours (Valves IT)
			if( (status[5] & 0xFF) != 0 ) {
				// Output read unsigned; zero means none is running and skips time and battery.
				statusBundle.putString("encoursvoie", String.format("%d", ((int)status[5]) & 0xFF));

				// Temps
				int dureeRestante = intValue( status[6], status[7] );
				statusBundle.putString("dureerestante", String.format("%02d:%02d", dureeRestante/60,dureeRestante%60)); // heure

				// Menu BATERIES
				statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[2])));
			}

			// Menu DELAI PLUIE
			int rainDelay = (status[1] & 0x3F);
			if( rainDelay >= 1 && rainDelay <= 15 ) {
				statusBundle.putString("delai", String.format("%d", rainDelay)); // jour
			}
		} catch (Exception e) {}
	}

	/**
	 * Legacy run of all valves uses sub-command 0x0A with valve byte 0 and a 16-bit duration.
	 */
	public ArrayList<byte[]> manualRunValvesRequest( int theduration, int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{getManualCmd(nbStation), 4, 0, 0x0A, 0, (byte) (theduration >> 8), (byte) (theduration & 0xff), 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG run of all valves: sub-command 0x11, output 0 and a three-byte duration.
	 */
	public ArrayList<byte[]> manualRunValvesRequestNG( int theduration) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte type = 0x11;
		trames.add(new byte[]{CMD_MANUAL_NG, 5, type, 0x00, (byte) (theduration >> 16), (byte) (theduration >> 8), (byte) theduration});
		return trames;
	}
	
	/**
	 * NG valve test: sub-command 0x12 with the output number and a three-byte duration.
	 */
	public ArrayList<byte[]> testValvesRequestNG(int numValve, int theduration) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte type = 0x12;
		trames.add(new byte[]{CMD_MANUAL_NG, 5, type, (byte) numValve, (byte) (theduration >> 16), (byte) (theduration >> 8), (byte) theduration});
		return trames;
	}

	/**
	 * Builds the two legacy frames for one program with IT numProgram*2 and numProgram*2+1, e.g.
	 * program 1 uses IT 2 and 3; startTimesReadAnswer reads the same split back.
	 */
	public ArrayList<byte[]> startTimes( Product product, int numProgram ) {
		Calendar now = Calendar.getInstance();
		IrrigationProgram program = product.mID.mPrograms[numProgram];
		int[] startTimes = program.getStartTimes();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(2);
		// First frame: water budget, cycles, converted weekdays with the low bit cleared, period
		// and sync day, today's date with a two-byte year, then start times 0-2; checksum bytes
		// are filled by configuration_IP_IS_Request.
		trames.add(new byte[]{CMD_WRITE_CONFIG_IP_IS, 15, (byte) (numProgram * 2 + 0)
				, (byte) (program.getWaterBudget() & 0xff) // Water budget en %
				, (byte) (program.getCycle() & 0xff) // Nombre de cycle
				, (byte) (WFBLUtils.week07to71(program.getWeekDays()) & 0xfe) // Bitfield days of week
				, (byte) (program.getPeriodLength() & 0xff) // Période en jours
				, (byte) (program.getSynchroDay() & 0xff) // Jour de synchronisation
				, (byte) (now.get(Calendar.DAY_OF_MONTH))
				, (byte) (now.get(Calendar.MONTH) + 1)
				, (byte) ((now.get(Calendar.YEAR) >> 8) & 0xff)
				, (byte) (now.get(Calendar.YEAR) & 0xff)
				, 0, 0, 0, 0, 0, 0, 0, 0
		});
		// Second frame, 15 bytes, holds start times 3-7 at bytes 3-12, leaving the last two for
		// the checksum.
		trames.add(new byte[]{CMD_WRITE_CONFIG_IP_IS, 10, (byte) (numProgram * 2 + 1), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		// t, d and n give frame, base offset and slot: starts 0-2 land at bytes 12, 14, 16 of
		// frame 0, then starts 3-7 at bytes 3, 5, 7, 9, 11 of frame 1.
		int t = 0; // Selection de la trame WRITE_CONFIG
		int d = 12; // Selection de la position de la donnée dans la trame
		int n = 0; // Numero de la donné (0-7)
		for (int i=0; i< 8; i++)
		{
			int start = startTimes[i];
			// Out-of-range times become 1440, which the read parsers turn back into -1.
			if (start < 0 || start > 1440)
				start = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			trames.get(t)[n*2 + d]   = (byte) ((start >> 8) & 0xff);
			trames.get(t)[n*2 + d + 1] = (byte) (start & 0xff);
			if (i == 2) {
				t++;
				d = 3;
				n = 0;
			}
			else {
				n++;
			}
		}
		return trames;
	}
	
	/**
	 * NG program write: two name frames, IT 0 settings, IT 1 eight start times, then IT 2-4
	 * holding station durations 0-4, 5-9 and 10-11; readConfigAnswerNG expects this order.
	 */
	public ArrayList<byte[]> configIrriNG( Product product, int numProgram ) {
		Calendar now = Calendar.getInstance();
		IrrigationProgram program = product.mID.mPrograms[numProgram];
		int[] startTimes = program.getStartTimes();
		int[] dureeStations = program.getDureeStations();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(2);
		trames.addAll(writeIrriProgramNameNG(program.getName(), numProgram));
		// High nibble 1 marks an irrigation program and the low nibble holds its number, so
		// readConfigAnswerNG can split them; numbers above 15 would spill into the type nibble.
		byte affectation = 0x10;
		// Inter-station time and water budget take two bytes each; weekdays are sent without the
		// conversion the legacy frames use.
		trames.add(new byte[]{CMD_WR_PRG_NG, 12, 0x00
				, (byte) ((numProgram & 0xff) | affectation) // Affectation
				, (byte) (program.getTimeInterStation()>>8) // Temps inter station
				, (byte) (program.getTimeInterStation()&0xff) // Temps inter station
				, (byte) (program.getWaterBudget()>>8) // Water budget en %
				, (byte) (program.getWaterBudget()&0xff) // Water budget en %
				, (byte) (program.getCycle() & 0xff) // Nombre de cycle
				, (byte) (program.getWeekDays()) // Bitfield days of week
				, (byte) (program.getPeriodLength() & 0xff) // Période en jours
				, (byte) (program.getSynchroDay() & 0xff) // Jour de synchronisation
				, (byte) (now.get(Calendar.DAY_OF_MONTH))
				, (byte) (now.get(Calendar.MONTH) + 1)
				, (byte) ((now.get(Calendar.YEAR) >> 8) & 0xff)
				, (byte) (now.get(Calendar.YEAR) & 0xff)
		});
		// Eight start times, two bytes each from index 4; values outside 0-1440 become 1440.
		byte[] starts = {CMD_WR_PRG_NG, 18, 0x01, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i=0; i< 8; i++)
		{
			int start = startTimes[i];
			if (start < 0 || start > 1440)
				start = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			starts[i*2 + 4] = (byte) ((start >> 8) & 0xff);
			starts[i*2 + 5] = (byte) (start & 0xff);
		}
		trames.add(starts);
		// Durations are three bytes each, high first, e.g. 3725 becomes 0x00, 0x0E, 0x8D; zero or
		// negative values are left as zero bytes.
		byte[] durees = {CMD_WR_PRG_NG, 17, 0x02, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i=0; i< 5; i++)
		{
			int duree = dureeStations[i];
			if (duree > 0)
			{
				durees[i*3 + 4] = (byte) ((duree >> 16) & 0xff);
				durees[i*3 + 5] = (byte) ((duree >> 8) & 0xff);
				durees[i*3 + 6] = (byte) (duree & 0xff);
			}
		}
		trames.add(durees);
		// Durations for stations 5-9 in the same layout.
		byte[] durees1 = {CMD_WR_PRG_NG, 17, 0x03, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i=0; i< 5; i++)
		{
			int duree = dureeStations[i+5];
			if (duree > 0)
			{
				durees1[i*3 + 4] = (byte) ((duree >> 16) & 0xff);
				durees1[i*3 + 5] = (byte) ((duree >> 8) & 0xff);
				durees1[i*3 + 6] = (byte) (duree & 0xff);
			}
		}
		trames.add(durees1);
		// Last two durations, stations 10 and 11, in a shorter frame.
		byte[] durees2 = {CMD_WR_PRG_NG, 8, 0x04, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0};
		for (int i=0; i< 2; i++)
		{
			int duree = dureeStations[i+10];
			if (duree > 0)
			{
				durees2[i*3 + 4] = (byte) ((duree >> 16) & 0xff);
				durees2[i*3 + 5] = (byte) ((duree >> 8) & 0xff);
				durees2[i*3 + 6] = (byte) (duree & 0xff);
			}
		}
		trames.add(durees2);
		return trames;
	}
	
	/**
	 * Splits up to 31 name bytes over two 20-byte frames, parts 0 and 1: bytes 0-15 go to index
	 * 4-19 of the first, bytes 16-30 to index 4-18 of the second; longer names are cut.
	 */
	public ArrayList<byte[]> writeIrriProgramNameNG(String name, int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		byte affectation = 0x10;
		trames.add(new byte[]{CMD_WR_PRG_NAME, 18, 0, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_WR_PRG_NAME, 18, 1, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		
		// Zero filling means a short name ends with zeros, which the read side uses to find its
		// length.
		byte[] nameBytes = new byte[31];
		for (int i=0; i<nameBytes.length; i++) nameBytes[i] = 0;
		System.arraycopy(name.getBytes(), 0, nameBytes, 0, Math.min(name.getBytes().length, nameBytes.length));
		
		// Byte 16 of the name is the first byte of the second frame, so the split is 16 then 15.
		for (int i=0; i<nameBytes.length; i++) {
			if (i<16) {
				trames.get(0)[i+3+1] = nameBytes[i];
			} else {
				trames.get(1)[i-16+3+1] = nameBytes[i];
			}
		}
		return trames;
	}
	
	/**
	 * NG misting write for the program number given, with affectation 0x30: empty name frames, a
	 * settings frame, then two frames of four time ranges each.
	 */
	public ArrayList<byte[]> configBrumiNG( Product product, int numProgram ) {
		MistingData misting = product.mMiD;
		IrrigationStartEnd[] startTimes = misting.mStartEnds;
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		byte affectation = 0x30;
		trames.addAll(writeBrumiProgramNameNG("", numProgram));
		// Interval is split into whole days and remaining seconds, e.g. 90000 gives 1 day and 3600
		// s, sent as 0x00, 0x0E, 0x10.
		int temporaire = misting.getInterval()/(24*60*60);
		int temporaire2 = misting.getInterval()-temporaire*(24*60*60);
		// Span goes in three bytes and the weekdays keep only their low seven bits.
		trames.add(new byte[]{CMD_WR_PRG_NG, 0x0A, 0x00
				, (byte) ((numProgram & 0xff) | affectation) // Affectation
				, (byte) (((misting.getSpan() & 0xff0000 ) >> 16) & 0xff) // Duree
				, (byte) (((misting.getSpan() & 0xff00 ) >> 8) & 0xff) // Duree
				, (byte) (misting.getSpan() & 0xff) // Duree
				, (byte) (temporaire & 0xff) // Période en jours
				, (byte) (((temporaire2 & 0xff0000 ) >> 16) & 0xff) // Période
				, (byte) (((temporaire2 & 0xff00 ) >> 8) & 0xff) // Période
				, (byte) (temporaire2 & 0xff) // Période

				, (byte) (misting.getRunningDays()&0x7F) // Bitfield days of week
		});
		// Ranges 0-3, four bytes each from index 4: start high, start low, end high, end low;
		// out-of-range values become 1440.
		byte[] starts = {CMD_WR_PRG_NG, 18, 0x01, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i=0; i< 4; i++)
		{
			int F = startTimes[i].getFromTime();
			int T = startTimes[i].getUptoTime();
			if (F < 0 || F > 1440)
				F = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			if (T < 0 || T > 1440)
				T = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			starts[i*4 + 4] = (byte) ((( F & 0xff00 ) >> 8) & 0xff);
			starts[i*4 + 5] = (byte) (F & 0xff);
			starts[i*4 + 6] = (byte) ((( T & 0xff00 ) >> 8) & 0xff);
			starts[i*4 + 7] = (byte) (T & 0xff);
		}
		trames.add(starts);
		// Ranges 4-7 in the same layout, frame part 2.
		byte[] starts1 = {CMD_WR_PRG_NG, 18, 0x02, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i=0; i< 4; i++)
		{
			int F = startTimes[i + 4].getFromTime();
			int T = startTimes[i + 4].getUptoTime();
			if (F < 0 || F > 1440)
				F = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			if (T < 0 || T > 1440)
				T = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			starts1[i*4 + 4] = (byte) ((( F & 0xff00 ) >> 8) & 0xff);
			starts1[i*4 + 5] = (byte) (F & 0xff);
			starts1[i*4 + 6] = (byte) ((( T & 0xff00 ) >> 8) & 0xff);
			starts1[i*4 + 7] = (byte) (T & 0xff);
		}
		trames.add(starts1);
		return trames;
	}
	
	public ArrayList<byte[]> writeBrumiProgramNameNG(String name, int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		byte affectation = 0x30;
		trames.add(new byte[]{CMD_WR_PRG_NAME, 18, 0, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_WR_PRG_NAME, 18, 1, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		
		byte[] nameBytes = new byte[31];
		for (int i=0; i<nameBytes.length; i++) nameBytes[i] = 0;
		System.arraycopy(name.getBytes(), 0, nameBytes, 0, Math.min(name.getBytes().length, nameBytes.length));
		
		for (int i=0; i<nameBytes.length; i++) {
			if (i<16) {
				trames.get(0)[i+3+1] = nameBytes[i];
			} else {
				trames.get(1)[i-16+3+1] = nameBytes[i];
			}
		}
		return trames;
	}

	/**
	 * NG relay write: name frames, then the line's eight slots in three frames of 3, 3 and 2, each
	 * slot a two-byte start, a two-byte end and a days byte at five-byte steps from index 4.
	 */
	public ArrayList<byte[]> configRelayNG( Product product, int numProgram ) {
		Calendar now = Calendar.getInstance();
		RelayLine line = product.mRD.mLines[numProgram];
		int[] from = new int[1];
		int[] upto =  new int[1];
		ArrayList<byte[]> trames = new ArrayList<byte[]>(2);
		trames.addAll(writeRelayProgramNameNG(line.getName(), numProgram));
		byte affectation = 0x20;
		// High nibble 2 marks a relay line; readConfigAnswerNG reads it back as type 2.
		byte[] trame = {CMD_WR_PRG_NG, 17, 0x00, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int s = 0; s < 3; s++) {
			line.mSlots[s].getTime(from, upto);
			trame[4 + s*5] = (byte) (from[0] >> 8);
			trame[5 + s*5] = (byte)  (from[0] & 0xff);
			trame[6 + s*5] = (byte) (upto[0] >> 8);
			trame[7 + s*5] = (byte) (upto[0] & 0xff);
			trame[8 + s*5] = (byte) (line.mSlots[s].getDays() & 0xff);
		}
		trames.add(trame);
		byte[] trame1 = {CMD_WR_PRG_NG, 17, 0x01, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int s = 0; s < 3; s++) {
			line.mSlots[s + 3].getTime(from, upto);
			trame1[4 + s*5] = (byte) (from[0] >> 8);
			trame1[5 + s*5] = (byte)  (from[0] & 0xff);
			trame1[6 + s*5] = (byte) (upto[0] >> 8);
			trame1[7 + s*5] = (byte) (upto[0] & 0xff);
			trame1[8 + s*5] = (byte) (line.mSlots[s + 3].getDays() & 0xff);
		}
		trames.add(trame1);
		byte[] trame2 = {CMD_WR_PRG_NG, 17, 0x02, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int s = 0; s < 2; s++) {
			line.mSlots[s + 6].getTime(from, upto);
			trame2[4 + s*5] = (byte) (from[0] >> 8);
			trame2[5 + s*5] = (byte)  (from[0] & 0xff);
			trame2[6 + s*5] = (byte) (upto[0] >> 8);
			trame2[7 + s*5] = (byte) (upto[0] & 0xff);
			trame2[8 + s*5] = (byte) (line.mSlots[s + 6].getDays() & 0xff);
		}
		// Last frame also carries the random flag and, from index 15, the ON time in four bytes
		// high first.
		trame2[14] = line.isRandom() ? (byte)1 : (byte)0;
		int time = 0;
		// ON time times 60, e.g. 90 becomes 5400, sent as 0x00, 0x00, 0x15, 0x18;
		// readConfigAnswerNG divides by 60 again.
		time = product.mRSD.getONTime(numProgram)*60;
		trame2[15] = (byte) ((time >> 8 * 3) & 0xff);
		trame2[16] = (byte) ((time >> 8 * 2) & 0xff);
		trame2[17] = (byte) ((time >> 8 * 1) & 0xff);
		trame2[18] = (byte) ((time ) & 0xff);
		trames.add(trame2);
		return trames;
	}
	
	/**
	 * Same two-frame name split as writeIrriProgramNameNG, tagged with the relay type 0x20.
	 */
	public ArrayList<byte[]> writeRelayProgramNameNG(String name, int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		byte affectation = 0x20;
		trames.add(new byte[]{CMD_WR_PRG_NAME, 18, 0, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_WR_PRG_NAME, 18, 1, (byte) ((numProgram & 0xff) | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		
		byte[] nameBytes = new byte[31];
		for (int i=0; i<nameBytes.length; i++) nameBytes[i] = 0;
		System.arraycopy(name.getBytes(), 0, nameBytes, 0, Math.min(name.getBytes().length, nameBytes.length));
		
		for (int i=0; i<nameBytes.length; i++) {
			if (i<16) {
				trames.get(0)[i+3+1] = nameBytes[i];
			} else {
				trames.get(1)[i-16+3+1] = nameBytes[i];
			}
		}
		return trames;
	}

	/**
	 * Legacy output frame with IT numValve+6; its name is copied into bytes 3-17, then bytes 15-17
	 * are overwritten by program index and duration, so at most 12 name bytes survive.
	 */
	public ArrayList<byte[]> valves( Product product, int numValve ) {
		IrrigationStation station = product.mID.mStations[numValve];
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_WRITE_CONFIG_IP_IS, 15, (byte) (numValve + 6)
				, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
				, 0, 0, 0, 0, 0
		});
		System.arraycopy(station.getName().getBytes(), 0, trames.get(0), 3, Math.min(station.getName().getBytes().length, trames.get(0).length-3-2));
		trames.get(0)[15] = (byte) product.mID.getEUProgramIndexForStationAtIndex(numValve);
		// Duration divided by 60 and sent as two bytes high first, e.g. 1800 becomes 30, sent as
		// 0x00, 0x1E; valveReadAnswer multiplies by 60 on the way back.
		trames.get(0)[16] = (byte) (product.mID.getEUWateringDurationForStationAtIndex(numValve) / 60 >> 8  & 0xff); // poids fort
		trames.get(0)[17] =  (byte) ((product.mID.getEUWateringDurationForStationAtIndex(numValve) / 60) & 0xff); // poids faible
		return trames;
	}
	
	/**
	 * Splits up to 32 name bytes into two 16-byte halves placed at index 4 of parts 0 and 1;
	 * longer names are cut and shorter ones end in zeros.
	 */
	public ArrayList<byte[]> writeOutputNameNG(String newName, int numValve ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		byte[] name = new byte[32];
		for (byte b : name) b = 0;
		System.arraycopy(newName.getBytes(), 0, name, 0, Math.min(newName.getBytes().length, name.length));
		
		byte[] newTrame = {CMD_WR_OUTPUT_NAME_NG, 18, 0, (byte) numValve, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		System.arraycopy(name, 0, newTrame, 4, name.length/2);
		trames.add(newTrame);
		byte[] newTrame2 = {CMD_WR_OUTPUT_NAME_NG, 18, 1, (byte) numValve, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Second half starts at byte 16 of the buffer.
		System.arraycopy(name, name.length/2, newTrame2, 4, name.length/2);
		trames.add(newTrame2);
		return trames;
	}

	/**
	 * All three programs, then one frame per output, with checksums written once over every frame
	 * at the end because startTimes and valves leave them empty.
	 */
	public ArrayList<byte[]> configuration_IP_IS_Request( Product product ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.addAll(startTimes(product,0));
		trames.addAll(startTimes(product,1));
		trames.addAll(startTimes(product,2));
		for( int v = 0; v < product.mMD.getNbOut(); v++ ) {
			trames.addAll(valves(product,v));
		}
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * Chooses frames by product type: 0x22 and 0xE2 send characteristics and twelve programs, 0x42
	 * four relay lines, 0x52 program 0 as misting or irrigation; other types give an empty list.
	 */
	public ArrayList<byte[]> configurationRequestNG(Product product, Product orgProduct) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		switch (product.mMD.getType()) {
		case 0x22:
		case 0xE2:
			trames.addAll(writeCaracRequest(product));
			for( int i = 0; i < 12; i++ ) {
				// With a previous product, only programs that differ from it are sent; a null
				// previous product sends all of them.
				if (orgProduct != null)
				{
					if (product.mID.mPrograms[i].isDifferent(orgProduct.mID.mPrograms[i]))
						trames.addAll(configIrriNG(product,i));
				}
				else
				{
					trames.addAll(configIrriNG(product,i));
				}
			}
			break;
		case 0x42:
			for( int i = 0; i < 4; i++ ) {
				if (orgProduct != null)
				{
					if (product.mRD.mLines[i].isDifferent(orgProduct.mRD.mLines[i]))
						trames.addAll(configRelayNG(product,i));
				}
				else
				{
					trames.addAll(configRelayNG(product,i));
				}
			}
			break;
		// A 0x52 product sends only program 0, as misting or irrigation depending on its mode.
		case 0x52 :
			if(product.mMiD.isMisting()){
				trames.addAll(configBrumiNG(product, 0));
			}
			else {
				trames.addAll(configIrriNG(product,0));
			}
			break;
		}
		return trames;
	}
	
	/**
	 * Two characteristics frames: part 0 holds master valve delay, programming type and months
	 * 0-6; part 1 holds months 7-11, station flags and the day off.
	 */
	public ArrayList<byte[]> writeCaracRequest( Product product ) {
		// When the package name contains the fixed fragment, type 0x22 and 0xE2 products get
		// programming type 1 written into the product itself before the frame is built.
		if (mApp.getPackageName().contains("krain.krain")) {
			if (product.mMD.getType() == 0x22 || product.mMD.getType() == 0xE2) {
				product.mID.mProgrammationType = 1;
			}
		}
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		// Monthly budgets 0-6 take two bytes each, high first, from index 5.
		byte[] newTrame = {CMD_WR_CARAC, 17, 0, (byte) product.mID.mTempoMasterValve, (byte) product.mID.mProgrammationType, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i=0; i<7; i++)
		{
			newTrame[5 + i*2] = (byte) (product.mID.mMonthWB[i] >> 8);
			newTrame[6 + i*2] = (byte) (product.mID.mMonthWB[i] & 0xff);
		}
		trames.add(newTrame);
		// Months 7-11 start at index 3; bytes 13-15 hold station flags and 16-17 the day off.
		byte[] newTrame2 = {CMD_WR_CARAC, 16, 1, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		for (int i=0; i<5; i++)
		{
			newTrame2[3 + i*2] = (byte) (product.mID.mMonthWB[i+7] >> 8);
			newTrame2[4 + i*2] = (byte) (product.mID.mMonthWB[i+7] & 0xff);
		}
		// Station i within each group of four gets master valve bit 7-2i and sensor bit 6-2i, e.g.
		// station 0 with both and station 1 with sensor only gives 0xD0.
		int affectation = 0;
		for (int i=0; i<4; i++)
		{
			affectation |= (product.mID.mStations[i].getUseMasterValve() ? (byte)1 : (byte)0) << (7-i*2);
			affectation |= (product.mID.mStations[i].getUseSensor() ? (byte)1 : (byte)0) << (6-i*2);
		}
		newTrame2[13] = (byte) affectation;
		affectation = 0;
		for (int i=0; i<4; i++)
		{
			affectation |= (product.mID.mStations[i+4].getUseMasterValve() ? (byte)1 : (byte)0) << (7-i*2);
			affectation |= (product.mID.mStations[i+4].getUseSensor() ? (byte)1 : (byte)0) << (6-i*2);
		}
		newTrame2[14] = (byte) affectation;
		affectation = 0;
		for (int i=0; i<4; i++)
		{
			affectation |= (product.mID.mStations[i+8].getUseMasterValve() ? (byte)1 : (byte)0) << (7-i*2);
			affectation |= (product.mID.mStations[i+8].getUseSensor() ? (byte)1 : (byte)0) << (6-i*2);
		}
		newTrame2[15] = (byte) affectation;
		newTrame2[16] = (byte) product.mID.mCalendarDayOffDay;
		newTrame2[17] = (byte) product.mID.mCalendarDayOffMonth;
		trames.add(newTrame2);
		return trames;
	}
	
	/**
	 * Reply spans two frames counting down from IT 1; readCaracAnswer parses IT 1 as months 0-6
	 * and IT 0 as months 7-11 and flags.
	 */
	public ArrayList<byte[]> readCaracRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		trames.add(new byte[]{CMD_RD_CARAC, 1, 0});
		return trames;
	}

	/**
	 * IT 0-5 read the three programs, two halves each, then IT 6 onward read one output each;
	 * readConfig_IP_IS_Answer splits replies at the same point.
	 */
	public ArrayList<byte[]> readConfig_IP_IS_Request( int nbValves ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_READ_CONFIG_IP_IS, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_READ_CONFIG_IP_IS, 0, 1, 0, 0});
		trames.add(new byte[]{CMD_READ_CONFIG_IP_IS, 0, 2, 0, 0});
		trames.add(new byte[]{CMD_READ_CONFIG_IP_IS, 0, 3, 0, 0});
		trames.add(new byte[]{CMD_READ_CONFIG_IP_IS, 0, 4, 0, 0});
		trames.add(new byte[]{CMD_READ_CONFIG_IP_IS, 0, 5, 0, 0});
		for( int v = 0; v < nbValves; v++ ) {
			trames.add(new byte[]{CMD_READ_CONFIG_IP_IS, 0, (byte) (v + 6), 0, 0});
		}
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * One request for all programs and one for all output names; each reply comes back as several
	 * frames.
	 */
	public ArrayList<byte[]> readConfigRequestNG( ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		trames.add(new byte[]{CMD_RD_PRG_NG, 1, 0});
		trames.add(new byte[]{CMD_RD_OUTPUT_NAME_NG, 1, 0});
		return trames;
	}

	/**
	 * Legacy request whose data byte is 0 to read the faulty valves or 1 to reset them.
	 */
	public ArrayList<byte[]> cmdResetValveRequest(byte cmd) {
		// cmd = 1, reset des vannes en défaut
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_RESET_VALVE_IS, 1, 0, cmd, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	public ArrayList<byte[]> cmdResetValveRequestNG(byte cmd) {
		// cmd = 1, reset des vannes en défaut
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_RESET_VALVE_IS, 1, cmd});
		return trames;
	}

	/**
	 * Reads faults without resetting them; the reply is parsed by cmdResetValveAnswer.
	 */
	public ArrayList<byte[]> readValveStatus() {
		// cmd = 0, lecture des défauts
		return cmdResetValveRequest((byte) 0x00);
	}
	
	public ArrayList<byte[]> readValveStatusNG() {
		// cmd = 0, lecture des défauts
		return cmdResetValveRequestNG((byte) 0x00);
	}

	public ArrayList<byte[]> resetValveStatus() {
		// cmd = 1, reset des vannes en défaut
		return cmdResetValveRequest((byte) 0x01);
	}
	
	public ArrayList<byte[]> resetValveStatusNG() {
		// cmd = 1, reset des vannes en défaut
		return cmdResetValveRequestNG((byte) 0x01);
	}

	/**
	 * Reads one half of a legacy program: IT divided by 2 gives the program, an even IT carries
	 * the settings and start times 0-2, an odd IT start times 3-7; e.g. IT 3 is the second half of
	 * program 1.
	 */
	public void startTimesReadAnswer( byte[] answer ){
		int i = INDEX_DATA;
		byte numProgram = (byte) (answer[INDEX_IT] / 2);
		try {
			if (numProgram < mIrrigationData.mPrograms.length) {
				IrrigationProgram program = mIrrigationData.mPrograms[numProgram];
				int[] startTimes = program.getStartTimes();
	
				// Weekdays go through WFBLUtils.week71to07, the counterpart of the conversion used
				// when writing.
				if (answer[INDEX_IT] % 2 == 0) {
					program.setWaterBudget(byteValue(answer[i++])); // Water budget en %
					program.setCycle(byteValue(answer[i++])); // Nombre de cycle
					program.setWeekDays(byteValue(WFBLUtils.week71to07(answer[i++]))); // Bitfield days of week
					program.setPeriodLength(byteValue(answer[i++])); // Période en jours
					program.setSynchroDay(byteValue(answer[i++])); // Jour de synchronisation
					// The four date bytes written with the program are skipped.
					i += 4; // timestamp de synchro, pas utilisé pour l'App
					// Juste après les 3 premiers starttimes
					for( int st = 0; st < 3; st++ ) {
						int stVal = intValue(  answer[i++], answer[i++] );
						// 1440 or more marks an unused start time and is stored as -1.
						if( stVal >= 1440 ) {
							startTimes[st] = -1;
						} else {
							startTimes[st] = stVal;
						}
					}
				} else {
					// Les 5 derniers starttimes
					for( int st = 3; st < 8; st++ ) {
						int stVal = intValue(  answer[i++], answer[i++] );
						if( stVal >= 1440 ) {
							startTimes[st] = -1;
						} else {
							startTimes[st] = stVal;
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Turns the two valve fault bytes into a comma list of output numbers: bit i of one byte gives
	 * output i+1, bit i of the other i+9, e.g. 0x05 and 0x02 give "1,3,10".
	 */
	protected void cmdResetValveAnswer( byte[] answer ){
		try {
			Bundle infoBundle = getInfoBundle();
			byte voies1a8;
			byte voies9a12;
			// A 5-byte reply has no IT byte, so the two bytes sit one position earlier than in the
			// longer form.
			if (answer.length == 5)
			{
				voies1a8 = answer[INDEX_DATA+1];
				voies9a12 = answer[INDEX_DATA];
			}
			else
			{
				voies1a8 = answer[INDEX_DATA+2];
				voies9a12 = answer[INDEX_DATA+1];
			}

			String defauts = "";
			for (int i=0; i<8; i++)
				if ((voies1a8 >> i & 0x01) == 0x01) {
					if (!defauts.isEmpty())
						defauts += ",";
					defauts += String.format("%d", i+1);
				}
			for (int i=0; i<8; i++)
				if ((voies9a12 >> i & 0x01) == 0x01) {
					if (!defauts.isEmpty())
						defauts += ",";
					defauts += String.format("%d", i+9);
				}

			if( !defauts.isEmpty() )
				infoBundle.putString("defautsvoies", defauts);
		} catch (Exception e) {}
	}

	/**
	 * Reads a legacy output frame: IT minus 6 gives the station, the name runs from byte 3 to the
	 * first zero within bytes 3-14, and data bytes 12-14 hold the program and a two-byte duration.
	 */
	public void valveReadAnswer( byte[] answer ){
		int i = INDEX_DATA;
		int numStation = answer[INDEX_IT] - 6;
		if( numStation < 12 ) {
			try {
				IrrigationStation station = mIrrigationData.mStations[numStation];
	
				int lg = 0;
				for( ; i < 15 ; i++ ) {
					if( answer[i] != 0 )
						lg++;
					else
						break;
				}
	
				byte[] nameBytes = new byte[lg];
				System.arraycopy(answer, INDEX_DATA, nameBytes, 0, nameBytes.length);
				try {
					String name = new String(nameBytes, "UTF-8");
					station.setName(name);
				} catch (UnsupportedEncodingException uee) {
				}
	
				int pgm = answer[INDEX_DATA+12]; //  programme à démarrer
				// Duration is received divided by 60, as valves sends it, and multiplied back
				// here.
				int duration = 60*(intValue(  answer[INDEX_DATA+13], answer[INDEX_DATA+14] )); // durée du run en secondes
				mIrrigationData.setEUProgramForStationAtIndex(numStation, duration, pgm);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Joins the two NG name frames of one output: an odd IT holds the first half and is kept, an
	 * even IT holds the second and completes the name, matching a reply that counts down 1 then 0.
	 */
	protected void outputNameReadAnswerNG( byte[] answer ){
		boolean part2 = (answer[INDEX_IT] % 2 == 0);
		int i = 4;
		int numOutput = answer[3];
		try {
		// Type 0x42 products name their four relay lines; all others name up to twelve stations.
		if (mProduct.mMD.getType() == 0x42) {
			if( numOutput < 4 ) {
				RelayLine ligne = mLinesArray[numOutput];
				int lg = 0;
				for( ; i < 20 ; i++ ) {
					if( answer[i] != 0 )
						lg++;
					else
						break;
				}
	
				byte[] nameBytes = new byte[lg];
				System.arraycopy(answer, 4, nameBytes, 0, nameBytes.length);
				try {
					if (!part2) {
						firstPartOfOutputName = nameBytes;
					} else if (part2) {
						byte[] total = new byte[firstPartOfOutputName.length + nameBytes.length];
						for (int b=0; b<total.length; b++) {
							total[b] = b < firstPartOfOutputName.length ? firstPartOfOutputName[b] : nameBytes[b-firstPartOfOutputName.length];
						}
						String name = new String(total, "UTF-8");
						ligne.setName(name);
					}
				} catch (UnsupportedEncodingException uee) {}
			}
		
		} else {
			// Output number comes from byte 3; numbers of 12 or more are ignored.
			if( numOutput < 12 ) {
				IrrigationStation station = mIrrigationData.mStations[numOutput];
	
				int lg = 0;
				for( ; i < 20 ; i++ ) {
					if( answer[i] != 0 )
						lg++;
					else
						break;
				}
	
				byte[] nameBytes = new byte[lg];
				System.arraycopy(answer, 4, nameBytes, 0, nameBytes.length);
				try {
					if (!part2) {
						firstPartOfOutputName = nameBytes;
					} else if (part2) {
						byte[] total = new byte[firstPartOfOutputName.length + nameBytes.length];
						for (int b=0; b<total.length; b++) {
							total[b] = b < firstPartOfOutputName.length ? firstPartOfOutputName[b] : nameBytes[b-firstPartOfOutputName.length];
						}
						String name = new String(total, "UTF-8");
						station.setName(name);
					}
				} catch (UnsupportedEncodingException uee) {}
			}
		}
		} catch (Exception e) {}
	}

	/**
	 * Makes sure the programs exist, then routes IT 0-5 to the program parser and any other IT to
	 * the output parser.
	 */
	protected void readConfig_IP_IS_Answer( byte[] answer ){
		if( mIrrigationData.mPrograms == null ) {
			mIrrigationData.mPrograms = new IrrigationProgram[12] ;
			for( int i = 0; i < mIrrigationData.mPrograms.length; i++ ) {
				mIrrigationData.mPrograms[i] = new IrrigationProgram();
			}
		}

		if( answer[INDEX_IT] >= 0 && answer[INDEX_IT] <= 5 ) { // 0-5 : lecture des jours
			startTimesReadAnswer( answer);
		} else { // 6-N : vannes
			valveReadAnswer( answer);
		}
	}
	
	/**
	 * IT 1 carries master valve delay, programming type and months 0-6; IT 0 carries months 7-11,
	 * the station flags and the day off, which is the reverse of the part numbers used by
	 * writeCaracRequest.
	 */
	public void readCaracAnswer( byte[] answer){
		int IT = answer[INDEX_IT];
		switch (IT) {
		case 0 :
			for (int i=0; i<5; i++)
				mMonthWB[i+7] = intValue(answer[INDEX_DATA + i*2], answer[INDEX_DATA + 1 + i*2]);
			for (int i=0; i<4; i++) {
				IrrigationStation station = mIrrigationData.mStations[i];
				// Same bit positions as writeCaracRequest, e.g. 0xD0 gives station 0 master valve
				// and sensor, station 1 sensor only.
				station.setUseMasterValve((answer[INDEX_DATA + 10] & (1<<(7-i*2)))  != 0 ? true : false);
				station.setUseSensor((answer[INDEX_DATA + 10] & (1<<(6-i*2)))  != 0? true : false);
			}
			for (int i=0; i<4; i++) {
				IrrigationStation station = mIrrigationData.mStations[i+4];
				station.setUseMasterValve((answer[INDEX_DATA + 11] & (1<<(7-i*2)))  != 0? true : false);
				station.setUseSensor((answer[INDEX_DATA + 11] & (1<<(6-i*2)))  != 0? true : false);
			}
			for (int i=0; i<4; i++) {
				IrrigationStation station = mIrrigationData.mStations[i+8];
				station.setUseMasterValve((answer[INDEX_DATA + 12] & (1<<(7-i*2)))  != 0? true : false);
				station.setUseSensor((answer[INDEX_DATA + 12] & (1<<(6-i*2)))  != 0? true : false);
			}
			calendarDayOffDay = answer[INDEX_DATA + 13];
			calendarDayOffMonth = answer[INDEX_DATA + 14];
			break;
		case 1 :
			mTempoMasterValve = answer[INDEX_DATA + 0];
			mProgrammationType = answer[INDEX_DATA + 1];
			for (int i=0; i<7; i++)
				mMonthWB[i] = intValue(answer[INDEX_DATA + 2 + i*2], answer[INDEX_DATA + 3 + i*2]);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Parses the NG program reply frame by frame: the first frame of a program records its IT,
	 * later frames get an index counted from there, and frames of any other program are dropped
	 * until the program's last frame resets the tracking.
	 */
	protected void readConfigAnswerNG( byte[] answer ){

		if( mIrrigationData.mPrograms == null ) {
			mIrrigationData.mPrograms = new IrrigationProgram[12] ;
			for( int i = 0; i < mIrrigationData.mPrograms.length; i++ ) {
				mIrrigationData.mPrograms[i] = new IrrigationProgram();
			}
		}
		
		if (mRecMisting == null) {
			mRecMisting = new MistingData();
		}
		
		if (mLinesArray == null) {
			mLinesArray = new RelayLine[4];
			for( int i = 0; i < mLinesArray.length; i++ ) {
				mLinesArray[i] = new RelayLine();
			}
		}

		// Program number in the low nibble of byte 3, type in the high nibble: 1 irrigation, 2
		// relay line, 3 misting.
		int IT;
		int i = 4;
		int numProgram = answer[3] & 0x0F;
		int typeProgram = (answer[3] & 0xF0)>>4;
		if (firstITforProgram == -1) {
			firstITforProgram = answer[INDEX_IT];
			iProgram = numProgram;
		} else {
			if (iProgram != numProgram) {
				return;
			}
		}
		// Replies count down, so the first frame gives 0; an irrigation program starting at IT 6
		// yields 0-6: two name parts, settings, start times and three duration frames.
		IT = firstITforProgram - answer[INDEX_IT];
		
		IrrigationProgram program = null;
		int[] startTimes = null;
		int[] dureeStations = null;
		RelayLine ligne = null;
		
		switch (typeProgram) {
		case 1 : // irrigation
			// Reading program 0 also tells the mode: irrigation clears the misting flag and
			// misting sets it.
			if (numProgram == 0) {
				Bundle statusBundle = getStatusBundle();
				statusBundle.putBoolean("modebrumisation", false);
			}
			if( numProgram < mIrrigationData.mPrograms.length ) {
				program = mIrrigationData.mPrograms[numProgram];
				startTimes = program.getStartTimes();
				dureeStations = program.getDureeStations();
			} else {
				return;
			}
			break;
		case 2 : // relais
			if( numProgram < mLinesArray.length ) {
				ligne = mLinesArray[numProgram];
			} else {
				return;
			}
			break;
		case 3 : // brumisation
			if (numProgram == 0) {
				Bundle statusBundle = getStatusBundle();
				statusBundle.putBoolean("modebrumisation", true);
			}
		}

		try {
			// Part 0 is the first name half, kept until part 1 arrives.
			if (IT == 0) {
				int lg = 0;
				for( ; i < 20 ; i++ ) {
					if( answer[i] != 0 )
						lg++;
					else
						break;
				}
				byte[] nameBytes = new byte[lg];
				System.arraycopy(answer, 4, nameBytes, 0, nameBytes.length);
				firstPartOfProgramName = nameBytes;
			} else if (IT == 1) {
				// Part 1 completes the name; misting programs have no name target so theirs is
				// dropped.
				int lg = 0;
				for( ; i < 20 ; i++ ) {
					if( answer[i] != 0 )
						lg++;
					else
						break;
				}
				byte[] nameBytes = new byte[lg];
				System.arraycopy(answer, 4, nameBytes, 0, nameBytes.length);
				try {
					byte[] total = new byte[firstPartOfProgramName.length + nameBytes.length];
					for (int b=0; b<total.length; b++) {
						total[b] = b < firstPartOfProgramName.length ? firstPartOfProgramName[b] : nameBytes[b-firstPartOfProgramName.length];
					}
					String name = new String(total, "UTF-8");
					switch (typeProgram) {
					case 1 : // irrigation
						program.setName(name);
						break;
					case 2 : // relais
						ligne.setName(name);
						break;
					}
				} catch (UnsupportedEncodingException uee) {}
			} else if (IT == 2) {
				// Part 2 holds the settings: two-byte values for irrigation, slots 0-2 for a relay
				// line, span, interval and days for misting.
				switch (typeProgram) {
				case 1 : // irrigation
					program.setTimeInterStation(intValue(answer[i++], answer[i++]));
					program.setWaterBudget(intValue(answer[i++], answer[i++])); // Water budget en %
					program.setCycle(byteValue(answer[i++])); // Nombre de cycle
					program.setWeekDays(byteValue(answer[i++])); // Bitfield days of week
					program.setPeriodLength(byteValue(answer[i++])); // Période en jours
					program.setSynchroDay(byteValue(answer[i++])); // Jour de synchronisation
					break;
				case 2 : // relais
					for( int s = 0; s < 3; s++ ) {
						ligne.mSlots[s].setTime(intValue(  answer[i++], answer[i++]), intValue(  answer[i++], answer[i++]));
						ligne.mSlots[s].setDays(answer[i++]);
					}
					break;
				case 3 : // brumisation
					int stV1;
					stV1 = int3Value(answer[i++],answer[i++],answer[i++]);
					mRecMisting.setSpan(stV1);
					
					byte bDVal = answer[i++];
					// Interval is whole days times 86400 plus three bytes of seconds, e.g. 1 and
					// 0x000E10 give 90000, the reverse of the split in configBrumiNG.
					stV1 = int3Value(answer[i++], answer[i++], answer[i++]) + (bDVal * 24 * 60 * 60);
					mRecMisting.setInterval(stV1);
					
					mRecMisting.setRunningDays(byteValue(answer[i++]));
					break;
				}
			} else if (IT == 3) {
				switch (typeProgram) {
				case 1 : // irrigation
					// Les 8 starttimes
					for( int st = 0; st < 8; st++ ) {
						int stVal = intValue(  answer[i++], answer[i++] );
						if( stVal >= 1440 ) {
							startTimes[st] = -1;
						} else {
							startTimes[st] = stVal;
						}
					}
					break;
				case 2 : // relais
					for( int s = 0; s < 3; s++ ) {
						ligne.mSlots[s + 3].setTime(intValue(  answer[i++], answer[i++]), intValue(  answer[i++], answer[i++]));
						ligne.mSlots[s + 3].setDays(answer[i++]);
					}
					break;
				case 3 : // brumisation
					for( int s = 0; s < 4; s++ ) {
						int stV1 = intValue(  answer[i++], answer[i++] );
						int stV2 = intValue(  answer[i++], answer[i++] );
						if( stV1 >= 1440 ) {
							stV1 = -1;
						}
						if( stV2 >= 1440 ) {
							stV2 = -1;
						}
						mRecMisting.mStartEnds[s].setTime(stV1,stV2);
					}
					break;
				}
			} else if (IT == 4) {
				// Relay lines and misting end at part 4, so tracking is reset there to accept the
				// next program.
				if (typeProgram == 2 || typeProgram == 3) {
					firstITforProgram = -1;
					iProgram = -1;
				}
				switch (typeProgram) {
				case 1 : // irrigation
					for( int ind = 0; ind < 5; ind++ ) {
						int duree = int3Value(  answer[i++], answer[i++], answer[i++] );
						dureeStations[ind] = duree;
					}
					break;
				case 2 : // relais
					for( int s = 0; s < 2; s++ ) {
						ligne.mSlots[s + 6].setTime(intValue(  answer[i++], answer[i++]), intValue(  answer[i++], answer[i++]));
						ligne.mSlots[s + 6].setDays(answer[i++]);
						// Random flag and ON time sit at fixed positions 14-18 of the frame; the
						// time arrives times 60 and is divided back before being stored.
						ligne.setRandom(answer[14] != 0);
						int time = ((answer[15] & 0xff) << 24) | ((answer[16] & 0xff) << 16) | ((answer[17] & 0xff) << 8) | (answer[18] & 0xff);
						if (mProduct.mRSD != null) mProduct.mRSD.setONTime(numProgram, time / 60);
					}
					break;
				case 3 : // brumisation
					for( int s = 0; s < 4; s++ ) {
						int stV1 = intValue(  answer[i++], answer[i++] );
						int stV2 = intValue(  answer[i++], answer[i++] );
						if( stV1 >= 1440 ) {
							stV1 = -1;
						}
						if( stV2 >= 1440 ) {
							stV2 = -1;
						}
						mRecMisting.mStartEnds[s + 4].setTime(stV1,stV2);
					}
					break;
				}
			} else if (IT == 5) {
				switch (typeProgram) {
				case 1 : // irrigation
					for( int ind = 0; ind < 5; ind++ ) {
						int duree = int3Value(  answer[i++], answer[i++], answer[i++] );
						dureeStations[ind + 5] = duree;
					}
					break;
				}
			} else if (IT == 6) {
				// Irrigation programs end at part 6, after the last two station durations.
				if (typeProgram == 1) {
					firstITforProgram = -1;
					iProgram = -1;
				}
				switch (typeProgram) {
				case 1 : // irrigation
					for( int ind = 0; ind < 2; ind++ ) {
						int duree = int3Value(  answer[i++], answer[i++], answer[i++] );
						dureeStations[ind + 10] = duree;
					}
					break;
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Clears all shared state, checks every reply for errors and, only when none is found, parses
	 * each reply in order and packs the results; with an error the bundle holds just "erreurs".
	 */
	public Bundle getResultBundle(final ArrayList<byte[]> answers){
		Bundle resultBundle = new Bundle();
		getInfoBundle().clear();
		getStatusBundle().clear();
		getValveBundle().clear();
		getProgramBundle().clear();
		getErrorsArray().clear();

		// Starting value for the programming type, which the characteristics reply can replace.
		if(mProduct != null && mProduct.mID != null) 
			mProgrammationType = mProduct.mID.mProgrammationType;

		if (mStatusArray == null)
			mStatusArray = new ArrayList<Bundle>(4);
		else
			mStatusArray.clear();
		
		// Existing relay lines are reset in place rather than replaced.
		if (mLinesArray == null) {
			mLinesArray = new RelayLine[4];
			for( int i = 0; i < 4; i++ ) {
				mLinesArray[i] = new RelayLine();
			}
		} else {
			for( int i = 0; i < 4; i++ ) {
				mLinesArray[i].doReset();
			}
		}

		// Fresh stations and programs for each call so values from an earlier read never mix in;
		// mRecMisting is not recreated and keeps earlier values unless a reply overwrites them.
		mIrrigationData.mStations = new IrrigationStation[12];
		for( int i = 0; i < 12; i++ ) {
			mIrrigationData.mStations[i] = new IrrigationStation();
		}

		mIrrigationData.mPrograms = new IrrigationProgram[12];
		for( int i = 0; i < 12; i++ ) {
			mIrrigationData.mPrograms[i] = new IrrigationProgram();
		}

		mTempoMasterValve = -1;
		
		// Every month starts at 100 until a characteristics reply supplies values.
		mMonthWB = new int[12];
		for( int i = 0; i < mMonthWB.length; i++ ) {
			mMonthWB[i] = 100;
		}

		// All replies are checked before any is parsed, so one error reply stops every reply from
		// being parsed.
		for (byte[] answer : answers) {
			checkAnswer(answer);
		}
		
		if(getErrorsArray().size() != 0){
			resultBundle.putStringArrayList("erreurs", getErrorsArray());
		}
		else{
			for (byte[] answer : answers) {
				manageAnswer(answer);
			}
			resultBundle.putBundle("informations", getInfoBundle());
			// Type 0x42 products report status per relay line, so the list replaces the single
			// status bundle.
			if (mProduct.mMD.getType() != 0x42)
				resultBundle.putBundle("statut", getStatusBundle());
			else { // Produit 42
				resultBundle.putParcelableArrayList("statut", mStatusArray);
			}

			if (mLinesArray != null && mLinesArray.length > 0) {
				// The list holds the same line objects, so the default names set below also appear
				// in it.
				ArrayList<RelayLine> r = new ArrayList<RelayLine>(Arrays.asList(mLinesArray));
				for( int i = 0; i < mLinesArray.length; i++ ) {
					String name = mLinesArray[i].getName();
					if( name == null || name.equals("") ) {
						// Empty names get a numbered default from the string resources, e.g. the
						// third line becomes the "ligne" text followed by 3.
						name = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("ligne"), i+1);
					}
					mLinesArray[i].setName(name);
				}
				resultBundle.putParcelableArrayList("lignes", r);
			}
			ArrayList<IrrigationStation> s = new ArrayList<IrrigationStation>(Arrays.asList(mIrrigationData.mStations));
			for( int i = 0; i < mIrrigationData.mStations.length; i++ ) {
				String name = mIrrigationData.mStations[i].getName();
				if( name == null || name.equals("") ) {
					name = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("station"), i+1);
				}
				mIrrigationData.mStations[i].setName(name);
			}
			resultBundle.putParcelableArrayList("voies", s);
			ArrayList<IrrigationProgram> p = new ArrayList<IrrigationProgram>(Arrays.asList(mIrrigationData.mPrograms));
			for( int i = 0; i < mIrrigationData.mPrograms.length; i++ ) {
				// Only the first three programs get default names, lettered from 65, so index 1
				// becomes the "programme" text followed by B.
				if (i<3) {
					String name = mIrrigationData.mPrograms[i].getName();
					if( name == null || name.equals("") ) {
						name = String.format("%s %s", ApplicationStringSingleton.getStringResourceByName("programme"), (char) (65+i));
					}
					mIrrigationData.mPrograms[i].setName(name);
				}
			}
			resultBundle.putParcelableArrayList("programmes", p);
			resultBundle.putInt("TMV", mTempoMasterValve);
			resultBundle.putIntArray("monthWB", mMonthWB);
			// Same package name test as writeCaracRequest, forcing type 1 for 0x22 and 0xE2
			// products in the result.
			if (mApp.getPackageName().contains("krain.krain")) {
				if (mProduct.mMD.getType() == 0x22 || mProduct.mMD.getType() == 0xE2) {
					resultBundle.putInt("programmationType", 1);
				} else {
					resultBundle.putInt("programmationType", mProgrammationType);
				}
			} else {
				resultBundle.putInt("programmationType", mProgrammationType);
			}
			resultBundle.putInt("calendarDayOffDay", calendarDayOffDay);
			resultBundle.putInt("calendarDayOffMonth", calendarDayOffMonth);
			resultBundle.putParcelable("brumisation", mRecMisting);
		}
		
		return resultBundle;		
	}
	
	/**
	 * Valve 0 with a station count of 1, so the legacy CMD_MANUAL code is used.
	 */
	public ArrayList<byte[]> manualRunValveRequest( int theduration) {
		return manualRunValveRequest(0, theduration, 1);
	}
	
	/**
	 * Legacy single-output write in three frames: frame 0 the settings and start times 0-2, frame
	 * 1 start times 3-7 and the output duration, frame 2 the output name.
	 */
	public ArrayList<byte[]> configurationRequestNR( Product product ) {
		Calendar now = Calendar.getInstance();
		IrrigationProgram program = product.mID.mPrograms[0];
		int[] startTimes = program.getStartTimes();
		IrrigationStation station = product.mID.mStations[0];
		int t = 0; // Selection de la trame WRITE_CONFIG
		int d = 12; // Selection de la position de la donnée dans la trame
		int n = 0; // Numero de la donné (0-7)
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_WRITE_CONFIG_NR, 15, (byte) (0 * 2 + 0)
				, (byte) (program.getWaterBudget() & 0xff) // Water budget en %
				, (byte) (program.getCycle() & 0xff) // Nombre de cycle
				, (byte) (WFBLUtils.week07to71(program.getWeekDays()) & 0xfe) // Bitfield days of week
				, (byte) (program.getPeriodLength() & 0xff) // Période en jours
				, (byte) (program.getSynchroDay() & 0xff) // Jour de synchronisation
				, (byte) (now.get(Calendar.DAY_OF_MONTH))
				, (byte) (now.get(Calendar.MONTH) + 1)
				, (byte) ((now.get(Calendar.YEAR) >> 8) & 0xff)
				, (byte) (now.get(Calendar.YEAR) & 0xff)
				, 0, 0, 0, 0, 0, 0, 0, 0
		});
		// Frames 1 and 2 have 12 data bytes, 17 bytes in all with the checksum.
		trames.add(new byte[]{CMD_WRITE_CONFIG_NR, 12, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_WRITE_CONFIG_NR, 12, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		// Same frame, base offset and slot walk as startTimes; these values are sent without the
		// 1440 replacement.
		for (int i=0; i< 8; i++)
		{
			trames.get(t)[n*2 + d]   = (byte) ((startTimes[i] >> 8) & 0xff);
			trames.get(t)[n*2 + d+1] = (byte) (startTimes[i] & 0xff);
			if (i == 2) {
				t++;
				d = 3;
				n = 0;
			}
			else {
				n++;
			}
		}
		// Duration divided by 60, in bytes 13-14 right after start time 7.
		trames.get(1)[13] = (byte) (product.mID.getEUWateringDurationForStationAtIndex(0) / 60 >> 8  & 0xff); // poids fort
		trames.get(1)[14] = (byte) ((product.mID.getEUWateringDurationForStationAtIndex(0) / 60) & 0xff); // poids faible

		// Name copied from index 3, up to 12 bytes before the checksum.
		System.arraycopy(station.getName().getBytes(), 0, trames.get(2), 3, Math.min(station.getName().getBytes().length, trames.get(2).length-3-2));

		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * Three reads with IT 0-2, matched by readConfig_NR_Answer.
	 */
	public ArrayList<byte[]> readNRRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_READ_CONFIG_NR, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_READ_CONFIG_NR, 0, 1, 0, 0});
		trames.add(new byte[]{CMD_READ_CONFIG_NR, 0, 2, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * Reads the single-output legacy configuration into program 0 and station 0: IT 0 settings and
	 * start times 0-2, IT 1 start times 3-7 and duration, IT 2 name.
	 */
	protected void readConfig_NR_Answer( byte[] answer ){
		int i = INDEX_DATA;
		IrrigationProgram program = mIrrigationData.mPrograms[0];
		int[] startTimes = program.getStartTimes();
		IrrigationStation station = mIrrigationData.mStations[0];

		try {
			switch( answer[INDEX_IT] ) {
	
			case 0 :
				program.setWaterBudget(byteValue(answer[i++])); // Water budget en %
				program.setCycle(byteValue(answer[i++])); // Nombre de cycle
				program.setWeekDays(byteValue(WFBLUtils.week71to07(answer[i++]))); // Bitfield days of week
				program.setPeriodLength(byteValue(answer[i++])); // Période en jours
				program.setSynchroDay(byteValue(answer[i++])); // Jour de synchronisation
				i += 4; // timestamp de synchro, pas utilisé pour l'App
				// Juste après les 3 premiers starttimes
				for( int st = 0; st < 3; st++ ) {
					int stVal = intValue(  answer[i++], answer[i++] );
					if( stVal >= 1440 ) {
						startTimes[st] = -1;
					} else {
						startTimes[st] = stVal;
					}
				}
				break;
				
			case 1 :
				// Les 5 derniers starttimes
				for( int st = 3; st < 8; st++ ) {
					int stVal = intValue(  answer[i++], answer[i++] );
					if( stVal >= 1440 ) {
						startTimes[st] = -1;
					} else {
						startTimes[st] = stVal;
					}
				}
				// Duration arrives divided by 60 and is stored back times 60 as station 0's time.
				int duration = 60*intValue(answer[i++], answer[i++]); // durée de fonctionnement de la station
				program.setDureeStation(0, duration);
				break;
				
			case 2 :
				// Name ends at the first zero within bytes 3-14.
				int lg = 0;
				for( ; i < 15 ; i++ ) {
					if( answer[i] != 0 )
						lg++;
					else
						break;
				}
				byte[] nameBytes = new byte[lg];
				System.arraycopy(answer, 3, nameBytes, 0, nameBytes.length);
				try {
					String name = new String(nameBytes, "UTF-8");
					station.setName(name);
				} catch (UnsupportedEncodingException uee) {}
				break;
				
			default:
				break;
			}
		} catch (Exception e) {}
		
	}

	/**
	 * Legacy misting write in four frames: IT 0 span, interval, weekdays and range 0; IT 1 ranges
	 * 1-3; IT 2 ranges 4-6; IT 3 range 7; checksums added at the end.
	 */
	public ArrayList<byte[]> configurationRequestNR( MistingData misting ) {
		IrrigationStartEnd[] startTimes = misting.mStartEnds;
		
		// Same day and seconds split of the interval as configBrumiNG, e.g. 90000 gives 1 and
		// 3600.
		int temporaire = misting.getInterval()/(24*60*60);
		int temporaire2 = misting.getInterval()-temporaire*(24*60*60);
		ArrayList<byte[]> trames = new ArrayList<byte[]>(4);
		int F = startTimes[0].getFromTime();
		int T = startTimes[0].getUptoTime();
		if (F < 0 || F > 1440)
			F = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
		if (T < 0 || T > 1440)
			T = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
		// Weekdays are converted with week07to71 and the low bit cleared, as in the legacy
		// irrigation frames.
		trames.add(new byte[]{CMD_WR_CONFIG_BRUM, 12, 0
				, (byte) (((misting.getSpan() & 0xff0000 ) >> 16) & 0xff) // Duree
				, (byte) (((misting.getSpan() & 0xff00 ) >> 8) & 0xff) // Duree
				, (byte) (misting.getSpan() & 0xff) // Duree
				, (byte) (temporaire & 0xff) // Période en jours
				, (byte) (((temporaire2 & 0xff0000 ) >> 16) & 0xff) // Période
				, (byte) (((temporaire2 & 0xff00 ) >> 8) & 0xff) // Période
				, (byte) (temporaire2 & 0xff) // Période
				, (byte) (WFBLUtils.week07to71(misting.getRunningDays())&0xFE) // Bitfield days of week
				, (byte) (((F & 0xff00 ) >> 8) & 0xff)
				, (byte) (F & 0xff)
				, (byte) (((T & 0xff00 ) >> 8) & 0xff)
				, (byte) (T & 0xff)
				, 0, 0
		});
		// Three ranges, four bytes each from index 3; bytes 15-16 hold the checksum.
		byte[] TrameToAdd = new byte[17];
		TrameToAdd[0] = CMD_WR_CONFIG_BRUM;
		TrameToAdd[1] = 12;
		TrameToAdd[2] = 1;
		for (int i=0; i< 3; i++){
			F = startTimes[i + 1].getFromTime();
			T = startTimes[i + 1].getUptoTime();
			if (F < 0 || F > 1440)
				F = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			if (T < 0 || T > 1440)
				T = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			TrameToAdd[i*4 + 3] = (byte) ((( F & 0xff00 ) >> 8) & 0xff);
			TrameToAdd[i*4 + 4] = (byte) (F & 0xff);
			TrameToAdd[i*4 + 5] = (byte) ((( T & 0xff00 ) >> 8) & 0xff);
			TrameToAdd[i*4 + 6] = (byte) (T & 0xff);
		}
		TrameToAdd[15] = 0;
		TrameToAdd[16] = 0;
		trames.add(TrameToAdd);
		TrameToAdd = new byte[17];
		TrameToAdd[0] = CMD_WR_CONFIG_BRUM;
		TrameToAdd[1] = 12;
		TrameToAdd[2] = 2;
		for (int i=0; i< 3; i++){
			F = startTimes[i + 4].getFromTime();
			T = startTimes[i + 4].getUptoTime();
			if (F < 0 || F > 1440)
				F = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			if (T < 0 || T > 1440)
				T = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
			TrameToAdd[i*4 + 3] = (byte) ((( F & 0xff00 ) >> 8) & 0xff);
			TrameToAdd[i*4 + 4] = (byte) (F & 0xff);
			TrameToAdd[i*4 + 5] = (byte) ((( T & 0xff00 ) >> 8) & 0xff);
			TrameToAdd[i*4 + 6] = (byte) (T & 0xff);
		}
		TrameToAdd[15] = 0;
		TrameToAdd[16] = 0;
		trames.add(TrameToAdd);
		// Last range alone in a nine-byte frame.
		F = startTimes[7].getFromTime();
		T = startTimes[7].getUptoTime();
		if (F < 0 || F > 1440)
			F = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
		if (T < 0 || T > 1440)
			T = 1440; // Valeur renseignée non valide (1440 = donnée invalide pour le produit)
		trames.add(new byte[]{CMD_WR_CONFIG_BRUM, 4, 3, (byte) ((F >> 8) & 0xff), (byte) (F & 0xff), (byte) ((T >> 8) & 0xff), (byte) (T & 0xff), 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * Four reads with IT 0-3, matching the frames written by configurationRequestNR for misting.
	 */
	public ArrayList<byte[]> readMistingRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(4);
		trames.add(new byte[]{CMD_RD_CONFIG_BRUM, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_RD_CONFIG_BRUM, 0, 1, 0, 0});
		trames.add(new byte[]{CMD_RD_CONFIG_BRUM, 0, 2, 0, 0});
		trames.add(new byte[]{CMD_RD_CONFIG_BRUM, 0, 3, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * Reads the four legacy misting frames into mRecMisting; only frame 0 maps 1440 or more to -1,
	 * frames 1-3 store the times as read.
	 */
	protected void readCfgBrumAnswer( byte[] answer ){
		int i = INDEX_DATA;
		try {
			switch( answer[INDEX_IT] ) {
			case 0 :
				int stV1;
				stV1 = int3Value(answer[i++],answer[i++],answer[i++]);
				mRecMisting.setSpan(stV1);
				
				// Day count is read as a signed byte and weighted by 86400 before the three-byte
				// seconds are added.
				byte bDVal = answer[i++];
				stV1 = int3Value(answer[i++], answer[i++],answer[i++]) + (bDVal * 24 * 60 * 60);
				mRecMisting.setInterval(stV1);
				
				// Weekdays converted back with week71to07.
				mRecMisting.setRunningDays(byteValue(WFBLUtils.week71to07(answer[i++])));
				
				int stV2;
				stV1 = intValue(  answer[i++], answer[i++] );
				stV2 = intValue(  answer[i++], answer[i++] );

				if( stV1 >= 1440 ) {
					stV1 = -1;
				}
				if( stV2 >= 1440 ) {
					stV2 = -1;
				}
				
				mRecMisting.mStartEnds[0].setTime(stV1,stV2);
				break;
			case 1 :
				for (int j=0; j<3; j++) {
					int stV1B;
					stV1B = intValue( answer[i++], answer[i++] );
					int stV2B;
					stV2B = intValue( answer[i++], answer[i++] );
					mRecMisting.mStartEnds[j+1].setTime(stV1B,stV2B);
				}
				break;
			case 2 :
				for (int k=0; k<3; k++) {
					int stV1C;
					stV1C = intValue( answer[i++], answer[i++] );
					int stV2C;
					stV2C = intValue( answer[i++], answer[i++] );
					mRecMisting.mStartEnds[k+4].setTime(stV1C, stV2C);
				}
				break;
			case 3 :
				int stV1D;
				stV1D = intValue( answer[i++], answer[i++] );
				int stV2D;
				stV2D = intValue( answer[i++], answer[i++] );
				mRecMisting.mStartEnds[7].setTime(stV1D, stV2D);
				break;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Legacy misting command with the type in its only data byte.
	 */
	public ArrayList<byte[]> manualMistingRequest( int bTypeCommande) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_MAN_BRUM, 1, 0, (byte) bTypeCommande, 0, 0});
		updateChecksum(trames);
		return trames;
	}
	
	/**
	 * NG products have no misting command, so type 1 runs output 1 with duration 0, 2 stops, 3
	 * runs program 1, and any other value gives an empty list.
	 */
	public ArrayList<byte[]> manualMistingRequestNG( int bTypeCommande) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		switch (bTypeCommande) {
		case 1:
			trames.addAll(manualRunValveRequestNG(1,0));
			break;
		case 2:
			trames.addAll(manualStopRequestNG());
			break;
		case 3:
			trames.addAll(manualRunProgramRequestNG(1));
			break;
		default:
			break;
		}
		return trames;
	}
	

	public void toBinRelayLine( RelayLine newWire, ArrayList<byte[]> trames, int index ) {
		int[] from = new int[1];
		int[] upto =  new int[1];
		// One 20-byte buffer is reused; each finished frame is copied out at its own length.
		byte[] trame = {CMD_WR_OL,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		int it = index * 4;
		int st = 3;

		for (int s = 0; s < 8; s++) {
			newWire.mSlots[s].getTime(from, upto);
			trame[st] = (byte) (from[0] >> 8);
			trame[st+1] = (byte)  (from[0] & 0xff);
			trame[st+2] = (byte) (upto[0] >> 8);
			trame[st+3] = (byte) (upto[0] & 0xff);
			trame[st+4] = (byte) (newWire.mSlots[s].getDays() & 0xff);
			st += 5;
			// After slots 2, 5 and 7 a frame is closed: the first two carry 15 data bytes, the
			// last 11, two slots plus the random flag at byte 13.
			if (s==2 || s==5 || s==7) {
				trame[2] = (byte) it;
				if (s == 7) {
					trame[1] = 11;
					trame[13] = newWire.isRandom() ? (byte)1: (byte)0;
				} else {
					trame[1] = 15;
				}
				// Length byte plus header and checksum gives 20 bytes for the full frames and 16
				// for the last.
				byte[] times = new byte[trame[1]+5];
				System.arraycopy(trame, 0, times, 0, trame[1]+5);
				trames.add(times);
				it++;
				st = 3;
			}
		}
		
		// Name frame holds up to 15 name bytes from index 3.
		byte[] name = new byte[20];
		name[0] = CMD_WR_OL;
		name[1] = 15;
		name[2] = (byte) it;
		System.arraycopy(newWire.getName().getBytes(), 0, name, 3, Math.min(newWire.getName().getBytes().length, name.length-3-2));
		trames.add(name);
	}

	/**
	 * Writes all four relay lines, then one manual frame with two bytes per line: state 1 sets
	 * 0x10 with the ON time in the low nibble and next byte, state 0 sets 0x20, any other state
	 * 0x30.
	 */
	public ArrayList<byte[]> toBinLightingProduct( final Product newPrd ) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(18);
		byte[] manuel = {CMD_MAN_OL,8,0,0,0,0,0,0,0,0,0,0,0};
		boolean sendManual = false;
		
		for( int w = 0; w < 4; w++ ) {
			toBinRelayLine(newPrd.mRD.mLines[w], trames,w);
			sendManual = true;
			if (newPrd.mRSD.getState(w) == 1) {
				manuel[w*2+3] = (byte) 0x10;
				// e.g. state 1 with ON time 300 gives 0x11 then 0x2C.
				manuel[w*2+3] |= (byte) (newPrd.mRSD.getONTime(w) >> 8);
				manuel[w*2+4] |= ((byte) (newPrd.mRSD.getONTime(w))&0xff);
			} else if (newPrd.mRSD.getState(w) == 0) {
				manuel[w*2+3] = (byte) 0x20;
			} else {
				manuel[w*2+3] = (byte) 0x30;
			}
		}
		// Set on every pass of the loop, so the manual frame is always appended.
		if (sendManual)
			trames.add(manuel);
		updateChecksum(trames);
		return trames;
	}

	/**
	 * Legacy relay status read; the reply is parsed by status_OL_Answer.
	 */
	public ArrayList<byte[]> statusRequestOL() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_RD_STAT_OL, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	/**
	 * Reads one alarm byte and four two-byte line entries, adding one bundle per line to
	 * mStatusArray: high nibble 1 is on, 2 off, 3 or 4 auto.
	 */
	protected void status_OL_Answer( byte[] status ){
		Bundle infoBundle = getInfoBundle();
		try {
			// Menu Défaut
			if( status[0] != 0 ) {
				infoBundle.putString("alarme", "heure"); // heure
			}

			// info sur 4 lignes
			for( int i = 1; i < 9; i+= 2 ) {

				Bundle stBundle = new Bundle(3);
				int n = (i+1)/2;
				stBundle.putString("num", String.format("%d", n));

				int mode = status[i] >> 4;

				if( mode == 1 ) {
					stBundle.putString("etat", "marche");
				} else if( mode == 2 ) {
					stBundle.putString("etat", "arret");
				} else if( mode == 3 || mode == 4 ) {
					stBundle.putString("etat", "auto");
				}

				// A stopped line has no remaining time; otherwise twelve bits of minutes are shown
				// as hours and minutes, e.g. 0x11 and 0x2C give 300, shown as "05:00".
				if( mode != 2 ) {
					// temps restant
					int duree = intValue( (byte) (status[i] & 0x0F), status[i+1] );
					stBundle.putString("dureerestante",String.format("%02d:%02d", duree/60,duree%60)); // heure
				}

				mStatusArray.add(stBundle);
			}
		} catch (Exception e) {}
	}

	/**
	 * Sixteen six-byte reads with the frame number in byte 3, four per relay line, parsed by
	 * readConfig_OL_Answer.
	 */
	public ArrayList<byte[]> readOLRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(16);
		for( int i = 0; i < 16; i++ ) {
			byte[] trame = {CMD_RD_OL, 0, 0, 0, 0, 0}; // Trame à 6 octets
			trame[3] = (byte)i;
			trames.add(trame);
		}
		updateChecksum(trames);
		return trames;
	}

	/**
	 * IT divided by 4 gives the line and IT modulo 4 the part: 0 slots 0-2, 1 slots 3-5, 2 slots
	 * 6-7 and the random flag, 3 the name.
	 */
	protected void readConfig_OL_Answer( byte[] answer ){

		if( mLinesArray == null ) {
			mLinesArray = new RelayLine[4];
			for( int i = 0; i < mLinesArray.length; i++ ) {
				mLinesArray[i] = new RelayLine();
			}
		}

		// IT 16 or more has no line and throws, which the catch in manageAnswer absorbs.
		RelayLine curLine = mLinesArray[answer[INDEX_IT]/4]; // 8/4=2.. 9/4=2

		if( answer[INDEX_IT]%4 == 3) { // Si nom de la sortie
			int nameLen = 0;
			// Name ends at the first zero within 15 bytes.
			for( int i = INDEX_DATA; i < INDEX_DATA+15 && (answer[i] != 0) ; i++ ) {
				nameLen++;
			}

			byte[] nameBytes = new byte[nameLen];
			System.arraycopy(answer, INDEX_DATA, nameBytes, 0, nameBytes.length);

			try {
				String name = new String(nameBytes, "UTF-8");
				curLine.setName(name);
			} catch (UnsupportedEncodingException uee) {
			}
		} else {
			int rank = 0;
			int nbslots = 0;

			// Each slot is a two-byte start, a two-byte end and a days byte, matching
			// toBinRelayLine.
			if( answer[INDEX_IT]%4 == 0 ) { // Créneaux 0-2
				rank = 0;
				nbslots = 3;
			} else if( answer[INDEX_IT]%4 == 1 ) { // Créneaux 3-5
				rank = 3;
				nbslots = 3;
			} else { // Créneaux 6-7+Random
				rank = 6;
				nbslots = 2;
				// Random flag at data+10, right after slots 6 and 7.
				curLine.setRandom(answer[INDEX_DATA+10] == 1);
			}

			int i = INDEX_DATA;
			while( nbslots > 0 ) {
				RelaySlot curSlot = curLine.mSlots[rank];
				int from = intValue( answer[i], answer[i+1]);
				i++; i++;
				int upto = intValue( answer[i], answer[i+1]);
				i++; i++;

				curSlot.setTime(from,upto);
				curSlot.setDays(answer[i]); i++;

				rank++;
				nbslots--;
			}
		}
	}
	
	/**
	 * NG UUID read; readUUIDanswer hex-encodes the reply.
	 */
	public ArrayList<byte[]> readUUID() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_RD_UUID, 1, 0});
		return trames;
	}
	
	// Trames Nouvelle Version (Version 3)
	
	public ArrayList<byte[]> identificationRequestV3() {
		// V3 identification reads parts 0-2 with no checksum; identificationAnswerV3 handles them,
		// part 2 needing the serial stored by part 0.
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		trames.add(new byte[]{CMD_ID_V2, 1, 0});
		trames.add(new byte[]{CMD_ID_V2, 1, 1});
		trames.add(new byte[]{CMD_ID_V2, 1, 2});
		return trames;
	}
	
	/**
	 * V3 date frame: no IT byte and no checksum, data right after the length.
	 */
	public ArrayList<byte[]> setTimeRequestV3() {
		Calendar now = Calendar.getInstance();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		trames.add(new byte[]{CMD_SET_TIME, 6
				, (byte)(now.get(Calendar.YEAR)-1900)
				, (byte)(now.get(Calendar.MONTH)+1)
				, (byte)(now.get(Calendar.DAY_OF_MONTH))
				, (byte)(now.get(Calendar.HOUR_OF_DAY))
				, (byte)(now.get(Calendar.MINUTE))
				, (byte)(now.get(Calendar.SECOND))
		});
		return trames;
	}
	
	/**
	 * Same 16-byte name layout from index 2 as installNameRequestNG, without a tmv byte.
	 */
	public ArrayList<byte[]> installNameRequestV3(String name) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();
		trames.add(new byte[]{CMD_INSTALL_NAME, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		System.arraycopy(nameToTransmit, 0, trames.get(0), 2, Math.min(nameToTransmit.length, trames.get(0).length-2));
		return trames;
	}
	
	/**
	 * Six part reads, 0-5, for each of eight programs, then one name read per output;
	 * readConfigAnswerV3 takes the program from byte 2 and the part from byte 3.
	 */
	public ArrayList<byte[]> readRequestV3(int nbValves) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);
		for (int i=0; i<8; i++)
		{
			trames.add(new byte[]{CMD_RD_PRG_NG, 2, (byte) i, 0});
			trames.add(new byte[]{CMD_RD_PRG_NG, 2, (byte) i, 1});
			trames.add(new byte[]{CMD_RD_PRG_NG, 2, (byte) i, 2});
			trames.add(new byte[]{CMD_RD_PRG_NG, 2, (byte) i, 3});
			trames.add(new byte[]{CMD_RD_PRG_NG, 2, (byte) i, 4});
			trames.add(new byte[]{CMD_RD_PRG_NG, 2, (byte) i, 5});
		}
		for( int v = 0; v < nbValves; v++ ) {
			trames.add(new byte[]{CMD_RD_OUTPUT_NAME_NG, 1, (byte) v});
		}
		return trames;
	}
	
	/**
	 * V3 identification: part 0 as in the legacy parser, part 1 name plus the master valve delay
	 * in byte 18, part 2 an 8-byte status; a missing serial makes part 2 throw and drops that
	 * frame.
	 */
	protected void identificationAnswerV3( byte[] answer ){
		Bundle infoBundle = getInfoBundle();
		try {
			switch( answer[INDEX_IT] ) {

				case 0 :
					String macAdr = String.format("%02X%02X%02X%02X%02X%02X"
					, answer[INDEX_DATA]
					, answer[INDEX_DATA+1]
					, answer[INDEX_DATA+2]
					, answer[INDEX_DATA+3]
					, answer[INDEX_DATA+4]
					, answer[INDEX_DATA+5]
					);
					infoBundle.putString("adressemac", macAdr);
	
					int type = byteValue( answer[INDEX_DATA+6] );
					int nbValves = byteValue( answer[INDEX_DATA+7] );
	
					infoBundle.putString("hardware", String.format("%c", answer[INDEX_DATA+8]) );
					infoBundle.putString("software", String.format("%d.%d", answer[INDEX_DATA+9], answer[INDEX_DATA+10]) );
	
					infoBundle.putString("numeroserie", String.format("%02X%02X%s%02X%02X"
							, type
							, nbValves
							, macAdr.substring(6)
							, answer[INDEX_DATA+12]
							, answer[INDEX_DATA+11])
							);
					break;
	
				case 1:
					int lg = 0;
					for( int i = INDEX_DATA; i < 18 ; i++ ) {
						if( answer[i] != 0 )
							lg++;
						else
							break;
					}
	
					byte[] nameBytes = new byte[lg];
					System.arraycopy(answer, INDEX_DATA, nameBytes, 0, nameBytes.length);
					String typeHexa = infoBundle.getString("numeroserie").substring(0,2);
					int typeE = Integer.parseInt(typeHexa,16);
					// Master valve delay goes into the info bundle here, not into
					// mTempoMasterValve.
					infoBundle.putInt("TMV", answer[18]);
					try {
						String name = new String(nameBytes, "UTF-8");
						infoBundle.putString("nom", name);
					} catch (UnsupportedEncodingException uee) {
					}
					break;
	
				// V3 status is always the 8-byte layout, so the type and output count read here do
				// not change the parse.
				case 2 :
					String typeHexa2 = infoBundle.getString("numeroserie").substring(0,2);
					int type2 = Integer.parseInt(typeHexa2,16);
					String nbOutPutsHexa = infoBundle.getString("numeroserie").substring(2,4);
					int nbOutPuts = Integer.parseInt(nbOutPutsHexa,16);
					byte[] statut = new byte[8];
					System.arraycopy(answer, INDEX_DATA, statut, 0, statut.length);
					statusAnswer(statut);
					break;
	
				default :
					break;
			}
		} catch (Exception e) {}
	}

	/**
	 * Parses V3 program parts: 0 and 1 the name halves, 2 one-byte settings, 3 eight start times,
	 * 4 durations 0-7, any other part durations 8-11.
	 */
	protected void readConfigAnswerV3( byte[] answer ){
		if( mIrrigationData.mPrograms == null ) {
			mIrrigationData.mPrograms = new IrrigationProgram[12] ;
			for( int i = 0; i < mIrrigationData.mPrograms.length; i++ ) {
				mIrrigationData.mPrograms[i] = new IrrigationProgram();
			}
		}

		int i = 4;
		// Program number and part are the two bytes after the length.
		int numProgram = answer[INDEX_IT];
		int IT = answer[INDEX_IT+1];

		try {
			if( numProgram < mIrrigationData.mPrograms.length ) {
				IrrigationProgram program = mIrrigationData.mPrograms[numProgram];
				int[] startTimes = program.getStartTimes();
				int[] dureeStations = program.getDureeStations();
				
				if (IT == 0) {
					int lg = 0;
					for( ; i < 19 ; i++ ) {
						if( answer[i] != 0 )
							lg++;
						else
							break;
					}
					byte[] nameBytes = new byte[lg];
					System.arraycopy(answer, 4, nameBytes, 0, nameBytes.length);
					try {
						String name = new String(nameBytes, "UTF-8");
						program.setName(name);
					} catch (UnsupportedEncodingException uee) {}
				} else if (IT == 1) {
					int lg = 0;
					for( ; i < 19 ; i++ ) {
						if( answer[i] != 0 )
							lg++;
						else
							break;
					}
					byte[] nameBytes = new byte[lg];
					System.arraycopy(answer, 4, nameBytes, 0, nameBytes.length);
					try {
						String name = new String(nameBytes, "UTF-8");
						// Part 1 is appended to the name set by part 0, so part 0 must come first.
						program.setName(program.getName() + name);
					} catch (UnsupportedEncodingException uee) {}
				} else if (IT == 2) {
					program.setWaterBudget(byteValue(answer[i++])); // Water budget en %
					program.setCycle(byteValue(answer[i++])); // Nombre de cycle
					program.setWeekDays(byteValue(WFBLUtils.week71to07(answer[i++]))); // Bitfield days of week
					program.setPeriodLength(byteValue(answer[i++])); // Période en jours
					program.setSynchroDay(byteValue(answer[i++])); // Jour de synchronisation
				} else if (IT == 3) {
					// Les 8 starttimes
					for( int st = 0; st < 8; st++ ) {
						int stVal = intValue(  answer[i++], answer[i++] );
						if( stVal >= 1440 ) {
							startTimes[st] = -1;
						} else {
							startTimes[st] = stVal;
						}
					}
				} else if (IT == 4) {
					// Durations arrive as two-byte minutes and are stored in seconds, e.g. 30
					// becomes 1800.
					for( int ind = 0; ind < 8; ind++ ) {
						int duree = intValue(  answer[i++], answer[i++] );
						duree *= 60; // en secondes
						dureeStations[ind] = duree;
					}
				} else {
					for( int ind = 8; ind < 12; ind++ ) {
						int duree = intValue(  answer[i++], answer[i++] );
						duree *= 60; // en secondes
						dureeStations[ind] = duree;
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * V3 output name: byte 2 gives the station and the name runs from byte 3 to the first zero
	 * before index 34, up to 31 bytes.
	 */
	protected void valveReadAnswerV3( byte[] answer ){
		int i = INDEX_DATA;
		int numStation = answer[INDEX_IT];
		if( numStation < 12 ) {
			try {
				IrrigationStation station = mIrrigationData.mStations[numStation];
	
				int lg = 0;
				for( ; i < 34 ; i++ ) {
					if( answer[i] != 0 )
						lg++;
					else
						break;
				}
	
				byte[] nameBytes = new byte[lg];
				System.arraycopy(answer, INDEX_DATA, nameBytes, 0, nameBytes.length);
				try {
					String name = new String(nameBytes, "UTF-8");
					station.setName(name);
				} catch (UnsupportedEncodingException uee) {
				}
			} catch (Exception e) {}
		}
	}
}
