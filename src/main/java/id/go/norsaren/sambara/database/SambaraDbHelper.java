/*
 * Keeps a local SQLite store with four tables and exposes insert, update, delete, count and list
 * operations on them. The tables are DaftarOnline keyed by plate and payment code, PengirimanSKKP
 * keyed by shipment id, the InfoMenu list and a one-row NoSmsTmp. onCreate builds the current
 * schema and seeds InfoMenu, while onUpgrade moves an older schema forward step by step so both
 * paths end with the same column order. Each operation opens the helper's database, runs its
 * statement or query and closes it again, so no connection is held between calls. Read methods
 * turn each cursor row into a HashMap from column name to text, reading columns by position, so
 * column order in the CREATE statements and upgrades must stay aligned.
 */
package id.go.norsaren.sambara.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQLiteOpenHelper opens the file lazily: the first getReadableDatabase or getWritableDatabase
 * call compares the stored version with DATABASE_VERSION and then calls onCreate or onUpgrade.
 */
public class SambaraDbHelper extends SQLiteOpenHelper {
    /**
     * A device whose stored version is lower gets onUpgrade with that old version, and a fresh
     * install gets onCreate. Raising this number without a matching step in onUpgrade leaves
     * upgraded databases different from fresh ones.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * Name of the database file in the app's private database directory; a different name would
     * start a new empty database instead of reusing this one.
     */
    private static final String DATABASE_NAME = "SambaraDb";

    public SambaraDbHelper(Context context) {
        // The null cursor factory gives queries the default cursor type; no file is opened here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists yet, and must produce the same tables and column
     * order that an older database reaches after onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // This column order fixes positions 0 to 18, which getOnlineByFlag and getPaidOnline read.
        // KodeQR is last at 18, the same place the version 9 upgrade appends it. The composite key
        // lets one plate hold several payment codes, but not the same code twice.
        String query_create_online = "CREATE TABLE DaftarOnline(NoPolisi TEXT,NoKtp TEXT,KodeBayar TEXT," +
                "FlagBayar INTEGER,TglBayar TEXT,NoPlat TEXT,NamaBank TEXT,KdPlat TEXT,NoPolisiLabel TEXT," +
                "KdWil TEXT,KdWilProses TEXT,NmMerekKb TEXT,NmModelKb TEXT,NoRangka TEXT,NoMesin TEXT," +
                "TglAkhirPajak TEXT,TglAkhirStnkb TEXT,Jumlah TEXT,KodeQR TEXT, " +
                "PRIMARY KEY(NoPolisi,KodeBayar) )";
        db.execSQL(query_create_online);

        // Holds at most one row; setTmpSmsNumber keeps it that way.
        String query_create_phone_tmp = "CREATE TABLE NoSmsTmp(NoSms TEXT)";
        db.execSQL(query_create_phone_tmp);

        // Positions 0 to 23 here are the indexes getShipmentById and getAllShipments read.
        // Inserting a column in the middle would shift every later read.
        String query_create_skkp = "CREATE TABLE PengirimanSKKP(IdPengiriman INTEGER,KodeBayar TEXT,NoPolisi TEXT," +
                "KdPlat TEXT,NoRangka TEXT,NoMesin TEXT,KdWil TEXT,NmPemilik TEXT,AlPemilik TEXT," +
                "MilikKe TEXT,NmMerekKb TEXT,NmModelKb TEXT,ThBuatan TEXT,TglAkhirPajak TEXT," +
                "TglAkhirStnkb TEXT,KdExpedisi TEXT,TgPermintaanKirim TEXT,BiayaKirim FLOAT," +
                "KdBayarExpedisi TEXT,NoHp TEXT,TglBayarExpedisi TEXT,NoResi TEXT," +
                "StatusProses INTEGER,KodeQR TEXT, PRIMARY KEY(IdPengiriman) )";
        db.execSQL(query_create_skkp);

        db.execSQL("DROP TABLE IF EXISTS InfoMenu");
        // Seeded with 17 entries in three groups: group 1 holds items 1 to 4, group 2 items 5 to
        // 12 and group 3 items 13 to 17. SeqGrup orders the groups and SeqMenu orders items inside
        // a group, which is the sort both menu readers apply. StatusBaca and Publish start at 1
        // for every entry.
        db.execSQL("CREATE TABLE InfoMenu(IdMenu INTEGER PRIMARY KEY,NamaMenu TEXT,SeqMenu INTEGER," +
                "IdGrup INTEGER,NamaGrup TEXT,SeqGrup INTEGER,StatusBaca INTEGER,Publish INTEGER)");
        // IdMenu values are given explicitly, so the ids stay 1 to 17 regardless of insert order.
        db.execSQL("INSERT INTO InfoMenu VALUES (1,'Info PKB & Kode Bayar',1,1,'Menu Utama',1,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (2,'Pembayaran',2,1,'Menu Utama',1,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (3,'Bukti Bayar',3,1,'Menu Utama',1,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (4,'Pengiriman',4,1,'Menu Utama',1,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (5,'Scan QRCode',1,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (6,'Update No Handphone',2,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (7,'Proteksi Kepemilikan',3,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (8,'Mekanisme E-Samsat',4,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (9,'Lokasi Pelayanan Samsat',5,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (10,'Jadwal SAMLING dan SAMDONG',6,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (11,'Persyaratan Pendaftaran Samsat',7,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (12,'Panduan',8,2,'Info dan Layanan',2,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (13,'Saran & Pengaduan',1,3,'Lain-lain',3,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (14,'Pengumuman',2,3,'Lain-lain',3,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (15,'SIPANDU',3,3,'Lain-lain',3,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (16,'Monitoring T-Samsat',4,3,'Lain-lain',3,1,1)");
        db.execSQL("INSERT INTO InfoMenu VALUES (17,'FAQ',5,3,'Lain-lain',3,1,1)");

    }

    /**
     * Each block runs when the stored version is below the version its change belongs to, so the
     * blocks apply cumulatively from top to bottom. For example, a database stored at version 6
     * skips the first three blocks. It then runs the version 7 rebuild, the version 8 delete, the
     * KodeQR column, the PengirimanSKKP table and the InfoMenu rebuild. The order must be kept,
     * since later blocks assume the columns that earlier ones add.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ALTER TABLE ADD COLUMN always appends at the end of the table, which keeps these six
        // columns in the same positions as the table onCreate builds.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN FlagBayar INTEGER");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN TglBayar TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN NoPlat TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN NamaBank TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN KdPlat TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN NoPolisiLabel TEXT");
        }
        // Created only for databases older than version 5; repeating CREATE TABLE on a database
        // that already has it would fail, and the version check prevents that.
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE NoSmsTmp(NoSms TEXT)");
        }
        // These nine columns bring DaftarOnline to the 18 columns that the version 7 rebuild
        // copies.
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN KdWil TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN KdWilProses TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN NmMerekKb TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN NmModelKb TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN NoRangka TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN NoMesin TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN TglAkhirPajak TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN TglAkhirStnkb TEXT");
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN Jumlah TEXT");
        }
        if (oldVersion < 7) {
            // Rebuild DaftarOnline with a composite primary key
            db.execSQL("BEGIN TRANSACTION");
            // The old rows stay under a temporary name while the table with the composite key is
            // created, then they are copied across and the old table is dropped.
            db.execSQL("ALTER TABLE DaftarOnline RENAME TO DaftarOnlineOld");
            String query_create_online = "CREATE TABLE DaftarOnline(NoPolisi TEXT,NoKtp TEXT,KodeBayar TEXT," +
                    "FlagBayar INTEGER,TglBayar TEXT,NoPlat TEXT,NamaBank TEXT,KdPlat TEXT,NoPolisiLabel TEXT," +
                    "KdWil TEXT,KdWilProses TEXT,NmMerekKb TEXT,NmModelKb TEXT,NoRangka TEXT,NoMesin TEXT," +
                    "TglAkhirPajak TEXT,TglAkhirStnkb TEXT,Jumlah TEXT, " +
                    "PRIMARY KEY(NoPolisi,KodeBayar) )";
            db.execSQL(query_create_online);
            // SELECT * copies by position, so the old table must have exactly the 18 columns of
            // the new one, in the same order. A duplicate NoPolisi and KodeBayar pair among the
            // old rows would break the new primary key and make this copy fail.
            db.execSQL("INSERT INTO DaftarOnline SELECT * FROM DaftarOnlineOld;");
            db.execSQL("DROP TABLE DaftarOnlineOld");
            // Ends the explicit transaction opened above, so the rename, create, copy and drop
            // take effect together.
            db.execSQL("COMMIT");
        }
        if (oldVersion < 8) {
            // Removes one specific row matched on both key columns; if that row is absent the
            // statement changes nothing.
            db.execSQL("DELETE FROM DaftarOnline WHERE NoPolisi='D-IH-838' AND KodeBayar='3222010204180008'");
        }
        if (oldVersion < 9) {
            // Appended as the 19th column, position 18, which is where the read methods look for
            // KodeQR.
            db.execSQL("ALTER TABLE DaftarOnline ADD COLUMN KodeQR TEXT");
        }
        if (oldVersion < 10) {
            // Same definition as in onCreate, so upgraded and fresh databases share the shipment
            // column positions.
            String query_create_skkp = "CREATE TABLE PengirimanSKKP(IdPengiriman INTEGER,KodeBayar TEXT,NoPolisi TEXT," +
                    "KdPlat TEXT,NoRangka TEXT,NoMesin TEXT,KdWil TEXT,NmPemilik TEXT,AlPemilik TEXT," +
                    "MilikKe TEXT,NmMerekKb TEXT,NmModelKb TEXT,ThBuatan TEXT,TglAkhirPajak TEXT," +
                    "TglAkhirStnkb TEXT,KdExpedisi TEXT,TgPermintaanKirim TEXT,BiayaKirim FLOAT," +
                    "KdBayarExpedisi TEXT,NoHp TEXT,TglBayarExpedisi TEXT,NoResi TEXT," +
                    "StatusProses INTEGER,KodeQR TEXT, PRIMARY KEY(IdPengiriman) )";
            db.execSQL(query_create_skkp);
        }
        // DATABASE_VERSION is 11 and onUpgrade is only called with a lower stored version, so this
        // condition holds on every upgrade. The table is dropped and reseeded, so menu rows added
        // by insertMenu and any StatusBaca or Publish changes are replaced by the 17 default
        // entries.
        if (oldVersion <= 10) {
            db.execSQL("DROP TABLE IF EXISTS InfoMenu");
            db.execSQL("CREATE TABLE InfoMenu(IdMenu INTEGER PRIMARY KEY,NamaMenu TEXT,SeqMenu INTEGER," +
                    "IdGrup INTEGER,NamaGrup TEXT,SeqGrup INTEGER,StatusBaca INTEGER,Publish INTEGER)");
            db.execSQL("INSERT INTO InfoMenu VALUES (1,'Info PKB & Kode Bayar',1,1,'Menu Utama',1,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (2,'Pembayaran',2,1,'Menu Utama',1,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (3,'Bukti Bayar',3,1,'Menu Utama',1,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (4,'Pengiriman',4,1,'Menu Utama',1,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (5,'Scan QRCode',1,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (6,'Update No Handphone',2,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (7,'Proteksi Kepemilikan',3,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (8,'Mekanisme E-Samsat',4,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (9,'Lokasi Pelayanan Samsat',5,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (10,'Jadwal SAMLING dan SAMDONG',6,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (11,'Persyaratan Pendaftaran Samsat',7,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (12,'Panduan',8,2,'Info dan Layanan',2,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (13,'Saran & Pengaduan',1,3,'Lain-lain',3,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (14,'Pengumuman',2,3,'Lain-lain',3,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (15,'SIPANDU',3,3,'Lain-lain',3,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (16,'Monitoring T-Samsat',4,3,'Lain-lain',3,1,1)");
            db.execSQL("INSERT INTO InfoMenu VALUES (17,'FAQ',5,3,'Lain-lain',3,1,1)");
        }
    }

    /*
     * DaftarOnline operations
     */

    /*
     * Adding new DaftarOnline
     */
    public void insertOnline(String NoPolisi, String NoKtp, String KodeBayar, int FlagBayar, String TglBayar,
                      String NoPlat, String NamaBank, String KdPlat, String NoPolisiLabel,
                      String KdWil, String KdWilProses, String NmMerekKb, String NmModelKb,
                      String NoRangka, String NoMesin, String TglAkhirPajak, String TglAkhirStnkb,
                      String Jumlah, String KodeQR) {

        // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing; one
        // example is a NoPolisi and KodeBayar pair that already exists. This method returns
        // nothing, so on a duplicate the stored row stays as it was and the caller sees no error.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every column is written, FlagBayar included. A row inserted with FlagBayar 0 is one that
        // updateOnline, updatePayment and countUnpaidByPlate will match.
        values.put("NoPolisi", NoPolisi); // NoPol
        values.put("NoKtp", NoKtp); // NoKtp
        values.put("KodeBayar", KodeBayar); // Kode Bayar
        values.put("FlagBayar", FlagBayar); // Flag Bayar
        values.put("TglBayar", TglBayar); // Tgl Bayar
        values.put("NoPlat", NoPlat); // No Plat
        values.put("NamaBank", NamaBank); // Nama Bank
        values.put("KdPlat", KdPlat); // KdPlat
        values.put("NoPolisiLabel", NoPolisiLabel); // NoPolisiLabel
        values.put("KdWil", KdWil); // kdwil
        values.put("KdWilProses", KdWilProses); // KdWilProses
        values.put("NmMerekKb", NmMerekKb); // NmMerekKb
        values.put("NmModelKb", NmModelKb); // NmModelKb
        values.put("NoRangka", NoRangka); // NoRangka
        values.put("NoMesin", NoMesin); // NoMesin
        values.put("TglAkhirPajak", TglAkhirPajak); // TglAkhirPajak
        values.put("TglAkhirStnkb", TglAkhirStnkb); // TglAkhirStnkb
        values.put("Jumlah", Jumlah); // Jumlah
        values.put("KodeQR", KodeQR); // Kode QR

        // Inserting Row
        db.insert("DaftarOnline", null, values);
        // Closing here closes the helper's shared database object; the next method call opens it
        // again.
        db.close(); // Closing database connection
    }

    /*
    * Update unpaid DaftarOnline
    */
    public void updateOnline(String NoPolisi, String KodeBayar, int FlagBayar, String TglBayar,
                      String NoPlat, String NamaBank, String KdPlat, String NoPolisiLabel,
                      String KdWil, String KdWilProses, String NmMerekKb, String NmModelKb,
                      String NoRangka, String NoMesin, String TglAkhirPajak, String TglAkhirStnkb,
                      String Jumlah, String KodeQR) {

        // Rewrites every row of the plate whose FlagBayar is 0, leaving NoPolisi and NoKtp
        // untouched. If the plate has no unpaid row nothing changes; countUnpaidByPlate tells
        // beforehand whether any row will match.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // KodeBayar is part of the primary key, so the new code must not already be stored for the
        // same plate. If the plate has two unpaid rows, giving both the same code would also
        // collide.
        values.put("KodeBayar", KodeBayar);   // Kode Bayar
        values.put("FlagBayar", FlagBayar);   // Flag Bayar
        values.put("TglBayar", TglBayar);   // Tgl Bayar
        values.put("NoPlat", NoPlat); // No Plat
        values.put("NamaBank", NamaBank);// Nama Bank
        values.put("KdPlat", KdPlat);// KdPlat
        values.put("NoPolisiLabel", NoPolisiLabel); // NoPolisiLabel
        values.put("KdWil", KdWil); // kdwil
        values.put("KdWilProses", KdWilProses); // KdWilProses
        values.put("NmMerekKb", NmMerekKb); // NmMerekKb
        values.put("NmModelKb", NmModelKb); // NmModelKb
        values.put("NoRangka", NoRangka); // NoRangka
        values.put("NoMesin", NoMesin); // NoMesin
        values.put("TglAkhirPajak", TglAkhirPajak); // TglAkhirPajak
        values.put("TglAkhirStnkb", TglAkhirStnkb); // TglAkhirStnkb
        values.put("Jumlah", Jumlah); // Jumlah
        values.put("KodeQR", KodeQR); // Kode QR
        // Update Row
        db.update("DaftarOnline", values, "NoPolisi = ? AND FlagBayar=0", new String[]{String.valueOf(NoPolisi)});
        db.close(); // Closing database connection
    }

    // Updating single record in DaftarOnline
    public void updateFlag(String NoPolisi, int FlagBayar) {
        // Sets the given flag on every row of the plate that already has a non-zero flag. For
        // example, with rows flagged 0, 1 and 2 and a call with 2, the 0 row is left alone and the
        // 1 row becomes 2. Passing 0 turns those rows back into rows the unpaid-only methods
        // match.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Passed as text, but the INTEGER column's type affinity stores a numeric string such as
        // "1" as the integer 1. That keeps comparisons like FlagBayar=0 and FlagBayar IN (1,2)
        // working.
        values.put("FlagBayar", String.valueOf(FlagBayar));

        // Matches the plate's paid rows only, so an unpaid code of that plate stays unpaid.
        db.update("DaftarOnline", values, "NoPolisi = ? AND FlagBayar<>0", new String[]{NoPolisi});
        db.close();
    }

    // Updating single record in DaftarOnline
    public void updatePayment(String NoPolisi, int FlagBayar, String NamaBank, String TglBayar) {
        // Records the flag, bank name and payment date in one update. TglBayar is the column
        // getPaidOnline sorts on as text.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Text value stored with integer affinity, as in updateFlag.
        values.put("FlagBayar", String.valueOf(FlagBayar)); // flag bayar
        values.put("NamaBank", NamaBank); // Nama Bank
        values.put("TglBayar", TglBayar); // Tgl Bayar

        // Applies to the plate's unpaid row only, as in updateOnline; earlier payments keep theirs.
        db.update("DaftarOnline", values, "NoPolisi = ? AND FlagBayar=0", new String[]{NoPolisi});
        db.close();
    }

    // Delete one records in DaftarOnline
    public void deleteOnline(String NoPolisi,String KodeBayar) {

        // Both key columns are matched, so at most one row is removed; an unknown pair removes
        // nothing and raises no error.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("DaftarOnline", "NoPolisi= ? AND KodeBayar=? ",
                new String[]{String.valueOf(NoPolisi), String.valueOf(KodeBayar)});
        db.close(); // Closing database connection
    }

    // Delete one records in PengirimanSKKP
    public void deleteShipment(int IdPengiriman) {

        // The int id goes into the clause as a literal number, so no argument array is needed. At
        // most one row goes because IdPengiriman is the key.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("PengirimanSKKP", "IdPengiriman= " + String.valueOf(IdPengiriman), null);
        db.close(); // Closing database connection
    }

    /*
     * Count DaftarOnline
     */
    public int countOnlineByFlag(int FlagBayar) {
        // Counts by running a full SELECT and taking the cursor's row count. Because FlagBayar is
        // an int, the value appended to the query is a plain number.
        int hasil = 0;
        String countQuery = "SELECT  * FROM DaftarOnline WHERE FlagBayar="+FlagBayar+" ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        hasil = cursor.getCount();
        cursor.close();
        db.close();
        // return count
        return hasil;
    }

    /*
     * Count unpaid DaftarOnline
     */
    public int countUnpaidByPlate(String NoPolisi) {
        int hasil = 0;
        // Counts the plate's rows with FlagBayar 0, which are exactly the rows updateOnline and
        // updatePayment change; a result of 0 means those updates would touch nothing.
        String countQuery = "SELECT  * FROM DaftarOnline WHERE NoPolisi= ? AND FlagBayar=0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(NoPolisi)});
        hasil = cursor.getCount();
        cursor.close();
        db.close();
        // return count
        return hasil;
    }

    /*
     * Get DaftarOnline
     */
    public ArrayList<HashMap<String, String>> getOnlineByFlag(int FlagBayar) {
        // Returns one map per row whose FlagBayar equals the argument, every value as text, or an
        // empty list when none match. Columns are read by position, so the indexes below depend on
        // the DaftarOnline column order fixed in onCreate and onUpgrade.
        ArrayList<HashMap<String, String>> DaftarOnline = new ArrayList<HashMap<String, String>>();
        // Plain equality, so passing 0 lists the same unpaid rows the update methods work on.
        String query = "SELECT * FROM DaftarOnline WHERE FlagBayar=" + FlagBayar;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // move to first row

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<String, String>();

                String NoPolisi = cursor.getString(0);
                String NoKtp = cursor.getString(1);
                String KodeBayar = cursor.getString(2);
                // A local named FlagBayar would clash with the parameter and not compile, hence
                // the suffix. The value is read as an int and put back as text, for example "1".
                int FlagBayar2 = cursor.getInt(3);
                String TglBayar = cursor.getString(4);
                String NoPlat = cursor.getString(5);
                String NamaBank = cursor.getString(6);
                String KdPlat = cursor.getString(7);
                String NoPolisiLabel = cursor.getString(8);
                String KdWil = cursor.getString(9);
                String KdWilProses = cursor.getString(10);
                String NmMerekKb = cursor.getString(11);
                String NmModelKb = cursor.getString(12);
                String NoRangka = cursor.getString(13);
                String NoMesin = cursor.getString(14);
                String TglAkhirPajak = cursor.getString(15);
                String TglAkhirStnkb = cursor.getString(16);
                String Jumlah = cursor.getString(17);
                String KodeQR = cursor.getString(18); // Kode QR

                row.put("NoPolisi", NoPolisi);
                row.put("NoKtp", NoKtp);
                row.put("KodeBayar", KodeBayar);
                row.put("FlagBayar", String.valueOf(FlagBayar2));
                row.put("TglBayar", TglBayar);
                row.put("NoPlat", NoPlat);
                row.put("NamaBank", NamaBank);
                row.put("KdPlat", KdPlat);
                row.put("NoPolisiLabel", NoPolisiLabel);
                row.put("KdWil", KdWil);
                row.put("KdWilProses", KdWilProses);
                row.put("NmMerekKb", NmMerekKb);
                row.put("NmModelKb", NmModelKb);
                row.put("NoRangka", NoRangka);
                row.put("NoMesin", NoMesin);
                row.put("TglAkhirPajak", TglAkhirPajak);
                row.put("TglAkhirStnkb", TglAkhirStnkb);
                row.put("Jumlah", Jumlah);
                row.put("KodeQR", KodeQR);

                // adding row to DaftarOnline
                DaftarOnline.add(row);
            } while (cursor.moveToNext());
        }
        // Both are closed only after the loop, so the list is complete before the cursor's window
        // is released.
        cursor.close();
        db.close();
        // return row list
        return DaftarOnline;
    }
    /*
     * Get Paid Online
     */
    public ArrayList<HashMap<String, String>> getPaidOnline() {
        ArrayList<HashMap<String, String>> DaftarOnline = new ArrayList<HashMap<String, String>>();
        // Only rows flagged 1 or 2 are returned; rows with 0, any other value or NULL are left
        // out.
        String query = "SELECT * FROM DaftarOnline" + " WHERE FlagBayar IN (1,2)";
        // TglBayar is TEXT, so DESC orders by string comparison, and newest-first holds only for a
        // year-first date format. NULL dates are the smallest values in SQLite and so come last.
        query = query + " ORDER BY TglBayar DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // move to first row

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<String, String>();

                String NoPolisi = cursor.getString(0);
                String NoKtp = cursor.getString(1);
                String KodeBayar = cursor.getString(2);
                // Same positional reads and int-to-text handling as in getOnlineByFlag.
                int FlagBayar = cursor.getInt(3);
                String TglBayar = cursor.getString(4);
                String NoPlat = cursor.getString(5);
                String NamaBank = cursor.getString(6);
                String KdPlat = cursor.getString(7);
                String NoPolisiLabel = cursor.getString(8);
                String KdWil = cursor.getString(9);
                String KdWilProses = cursor.getString(10);
                String NmMerekKb = cursor.getString(11);
                String NmModelKb = cursor.getString(12);
                String NoRangka = cursor.getString(13);
                String NoMesin = cursor.getString(14);
                String TglAkhirPajak = cursor.getString(15);
                String TglAkhirStnkb = cursor.getString(16);
                String Jumlah = cursor.getString(17);
                String KodeQR = cursor.getString(18); // Kode QR

                row.put("NoPolisi", NoPolisi);
                row.put("NoKtp", NoKtp);
                row.put("KodeBayar", KodeBayar);
                row.put("FlagBayar", String.valueOf(FlagBayar));
                row.put("TglBayar", TglBayar);
                row.put("NoPlat", NoPlat);
                row.put("NamaBank", NamaBank);
                row.put("KdPlat", KdPlat);
                row.put("NoPolisiLabel", NoPolisiLabel);
                row.put("KdWil", KdWil);
                row.put("KdWilProses", KdWilProses);
                row.put("NmMerekKb", NmMerekKb);
                row.put("NmModelKb", NmModelKb);
                row.put("NoRangka", NoRangka);
                row.put("NoMesin", NoMesin);
                row.put("TglAkhirPajak", TglAkhirPajak);
                row.put("TglAkhirStnkb", TglAkhirStnkb);
                row.put("Jumlah", Jumlah);
                row.put("KodeQR", KodeQR);

                // adding row to DaftarOnline
                DaftarOnline.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return row list
        return DaftarOnline;
    }

    /*
     * InfoMenu operations
     */

    /*
     * Adding new InfoMenu
     */
    public void insertMenu(int IdMenu, String NamaMenu, int SeqMenu,
                    int IdGrup, String NamaGrup, int SeqGrup,
                    int StatusBaca, int Publish) {
        // IdMenu is the INTEGER PRIMARY KEY, so inserting an id that already exists fails and the
        // existing row stays. insert signals this by returning -1, which is not passed on.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("IdMenu", IdMenu);
        values.put("NamaMenu", NamaMenu);
        values.put("SeqMenu", SeqMenu);
        values.put("IdGrup", IdGrup);
        values.put("NamaGrup", NamaGrup);
        values.put("SeqGrup", SeqGrup);
        values.put("StatusBaca", StatusBaca);
        values.put("Publish", Publish);

        // Inserting Row
        db.insert("InfoMenu", null, values);
        db.close(); // Closing database connection
    }

    /*
    * Update InfoMenu
    */
    public void updateMenu(int IdMenu, String NamaMenu, int SeqMenu,
                    int IdGrup, String NamaGrup, int SeqGrup,
                    int Publish) {
        // Changes every column except IdMenu and StatusBaca, so an entry keeps its read status
        // across updates. An unknown IdMenu updates nothing and adds no row.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("NamaMenu", NamaMenu);
        values.put("SeqMenu", SeqMenu);
        values.put("IdGrup", IdGrup);
        values.put("NamaGrup", NamaGrup);
        values.put("SeqGrup", SeqGrup);
        values.put("Publish", Publish);

        // Updating Row
        db.update("InfoMenu", values, "IdMenu = ?", new String[]{String.valueOf(IdMenu)});
        db.close(); // Closing database connection
    }

    /*
     * get InfoMenu
     */
    public ArrayList<HashMap<String, String>> getMenusByGroup(int IdGrup) {
        // IdGrup 0 means no filter. With the seeded rows, IdGrup 2 returns items 5 to 12 in
        // SeqMenu order 1 to 8, and IdGrup 0 returns all 17 with group 1 first.
        ArrayList<HashMap<String, String>> InfoMenu = new ArrayList<HashMap<String, String>>();
        String query = "SELECT * FROM InfoMenu";
        if (IdGrup != 0) {
            query = query + " WHERE IdGrup=" + IdGrup;
        }
        query = query + " ORDER BY SeqGrup ASC,SeqMenu ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // move to first row

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<String, String>();

                // Every column, integers included, is read with getString, so the map holds their
                // decimal text, for example "3".
                String IdMenu = cursor.getString(0);
                String NamaMenu = cursor.getString(1);
                String SeqMenu = cursor.getString(2);
                // A local named IdGrup would clash with the parameter and not compile, hence the
                // suffix.
                String IdGrup2 = cursor.getString(3);
                String NamaGrup = cursor.getString(4);
                String SeqGrup = cursor.getString(5);
                String StatusBaca = cursor.getString(6);
                String Publish = cursor.getString(7);

                row.put("IdMenu", IdMenu);
                row.put("NamaMenu", NamaMenu);
                row.put("SeqMenu", SeqMenu);
                row.put("IdGrup", IdGrup2);
                row.put("NamaGrup", NamaGrup);
                row.put("SeqGrup", SeqGrup);
                row.put("StatusBaca", StatusBaca);
                row.put("Publish", Publish);

                // adding menu to InfoMenu
                InfoMenu.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return menu list
        return InfoMenu;
    }
    /*
     * get InfoMenu
     */
    public ArrayList<HashMap<String, String>> getMenusById(int IdMenu) {
        // IdMenu 0 returns the whole list sorted by group and position. Any other value returns at
        // most one row because IdMenu is the key, so the ORDER BY only matters for 0.
        ArrayList<HashMap<String, String>> InfoMenu = new ArrayList<HashMap<String, String>>();
        String query = "SELECT * FROM InfoMenu";
        if (IdMenu != 0) {
            query = query + " WHERE IdMenu=" + IdMenu;
        }
        query = query + " ORDER BY SeqGrup ASC,SeqMenu ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // move to first row

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<String, String>();

                // Suffixed for the same reason as IdGrup2 in getMenusByGroup.
                String IdMenu2 = cursor.getString(0);
                String NamaMenu = cursor.getString(1);
                String SeqMenu = cursor.getString(2);
                String IdGrup = cursor.getString(3);
                String NamaGrup = cursor.getString(4);
                String SeqGrup = cursor.getString(5);
                String StatusBaca = cursor.getString(6);
                String Publish = cursor.getString(7);

                row.put("IdMenu", IdMenu2);
                row.put("NamaMenu", NamaMenu);
                row.put("SeqMenu", SeqMenu);
                row.put("IdGrup", IdGrup);
                row.put("NamaGrup", NamaGrup);
                row.put("SeqGrup", SeqGrup);
                row.put("StatusBaca", StatusBaca);
                row.put("Publish", Publish);

                // adding menu to InfoMenu
                InfoMenu.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return menu list
        return InfoMenu;
    }

    /*
     * PengirimanSKKP operations
     */

    /*
     * Adding new PengirimanSKKP
     */
    public void insertShipment(int IdPengiriman, String KodeBayar, String NoPolisi, String KdPlat,
                        String NoRangka, String NoMesin, String KdWil, String NmPemilik,
                        String AlPemilik, String KdExpedisi, String TgPermintaanKirim,
                        Double BiayaKirim, String KdBayarExpedisi, String NoHp,
                        int StatusProses) {

        // Writes 15 of the 24 columns. MilikKe, NmMerekKb, NmModelKb, ThBuatan, TglAkhirPajak,
        // TglAkhirStnkb, TglBayarExpedisi, NoResi and KodeQR stay NULL, and the shipment readers
        // turn eight of these into empty text. A duplicate IdPengiriman makes insert return -1 and
        // leaves the stored row unchanged.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IdPengiriman", IdPengiriman); // Id Pengiriman
        values.put("KodeBayar", KodeBayar); // Kode Bayar
        values.put("NoPolisi", NoPolisi); // NoPol
        values.put("KdPlat", KdPlat); // KdPlat
        values.put("NoRangka", NoRangka); // NoRangka
        values.put("NoMesin", NoMesin); // NoMesin
        values.put("KdWil", KdWil); // kdwil
        values.put("NmPemilik", NmPemilik); // NmPemilik
        values.put("AlPemilik", AlPemilik); // AlPemilik
        values.put("KdExpedisi", KdExpedisi); // kode expedisi
        values.put("TgPermintaanKirim", TgPermintaanKirim); // tgl kirim
        // BiayaKirim is a boxed Double, so a null argument stores NULL in the FLOAT column.
        values.put("BiayaKirim", BiayaKirim); // biaya expedisi
        values.put("KdBayarExpedisi", KdBayarExpedisi); // kode bayar expedisi
        values.put("NoHp", NoHp); // No HP
        values.put("StatusProses", StatusProses); // Status

        // Inserting Row
        db.insert("PengirimanSKKP", null, values);
        db.close(); // Closing database connection
    }

    /*
     * Get PengirimanSKKP
     */
    public ArrayList<HashMap<String, String>> getShipmentById(int IdPengiriman) {
        // Returns a list with zero or one map, since IdPengiriman is the key; the DESC order has
        // no effect on a single row.
        ArrayList<HashMap<String, String>> PengirimanSKKP = new ArrayList<HashMap<String, String>>();

        String query = "SELECT * ";
        query = query + " FROM PengirimanSKKP";

        query = query + " WHERE IdPengiriman=" + String.valueOf(IdPengiriman);
        query = query + " ORDER BY IdPengiriman DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // move to first row

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<String, String>();

                // A local named IdPengiriman would clash with the parameter and not compile, hence
                // the suffix.
                int IdPengiriman2 = cursor.getInt(0);
                String KodeBayar = cursor.getString(1);
                String NoPolisi = cursor.getString(2);
                String KdPlat = cursor.getString(3);
                String NoRangka = cursor.getString(4);
                String NoMesin = cursor.getString(5);
                String KdWil = cursor.getString(6);
                String NmPemilik = cursor.getString(7);
                String AlPemilik = cursor.getString(8);
                // MilikKe is a TEXT column read with getInt, so the map receives its integer form
                // as text, for example "2".
                int MilikKe = cursor.getInt(9);
                String NmMerekKb = cursor.getString(10);
                String NmModelKb = cursor.getString(11);
                String ThBuatan = cursor.getString(12);
                String TglAkhirPajak = cursor.getString(13);
                String TglAkhirStnkb = cursor.getString(14);
                String KdExpedisi = cursor.getString(15);
                String TgPermintaanKirim = cursor.getString(16);
                // getFloat narrows the stored value to float, and String.valueOf adds a decimal
                // point, so 15000 becomes "15000.0". From ten million upward the text switches to
                // exponent form, so 12500000 becomes "1.25E7".
                float BiayaKirim = cursor.getFloat(17);
                String KdBayarExpedisi = cursor.getString(18);
                String NoHp = cursor.getString(19);
                String TglBayarExpedisi = cursor.getString(20);
                String NoResi = cursor.getString(21);
                int StatusProses = cursor.getInt(22);
                // NULL columns that insertShipment leaves unset are mapped to "", as in
                // getAllShipments.
                String KodeQR = cursor.getString(23);

                row.put("IdPengiriman", String.valueOf(IdPengiriman2));
                row.put("KodeBayar", KodeBayar);
                row.put("NoPolisi", NoPolisi);
                row.put("KdPlat", KdPlat);
                row.put("NoRangka", NoRangka);
                row.put("NoMesin", NoMesin);
                row.put("KdWil", KdWil);
                row.put("NmPemilik", NmPemilik);
                row.put("AlPemilik", AlPemilik);
                row.put("MilikKe", String.valueOf(MilikKe));
                row.put("NmMerekKb", NmMerekKb == null ? "" : NmMerekKb);
                row.put("NmModelKb", NmModelKb == null ? "" : NmModelKb);
                row.put("ThBuatan", ThBuatan == null ? "" : ThBuatan);
                row.put("TglAkhirPajak", TglAkhirPajak == null ? "" : TglAkhirPajak);
                row.put("TglAkhirStnkb", TglAkhirStnkb == null ? "" : TglAkhirStnkb);
                row.put("KdExpedisi", KdExpedisi);
                row.put("TgPermintaanKirim", TgPermintaanKirim);
                row.put("BiayaKirim", String.valueOf(BiayaKirim));
                row.put("KdBayarExpedisi", KdBayarExpedisi);
                row.put("NoHp", NoHp);
                row.put("TglBayarExpedisi", TglBayarExpedisi == null ? "" : TglBayarExpedisi);
                row.put("NoResi", NoResi == null ? "" : NoResi);
                row.put("StatusProses", String.valueOf(StatusProses));
                row.put("KodeQR", KodeQR == null ? "" : KodeQR);

                // adding shipment to PengirimanSKKP
                PengirimanSKKP.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return shipment list
        return PengirimanSKKP;
    }

    /*
     * Get PengirimanSKKP
     */
    public ArrayList<HashMap<String, String>> getAllShipments() {
        // Returns every shipment, highest IdPengiriman first, using the same column reads and
        // NULL-to-empty mapping as getShipmentById; an empty table gives an empty list.
        ArrayList<HashMap<String, String>> PengirimanSKKP = new ArrayList<HashMap<String, String>>();

        String query = "SELECT * ";
        query = query + " FROM PengirimanSKKP";
        query = query + " ORDER BY IdPengiriman DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // move to first row

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<String, String>();

                int IdPengiriman = cursor.getInt(0);
                String KodeBayar = cursor.getString(1);
                String NoPolisi = cursor.getString(2);
                String KdPlat = cursor.getString(3);
                String NoRangka = cursor.getString(4);
                String NoMesin = cursor.getString(5);
                String KdWil = cursor.getString(6);
                String NmPemilik = cursor.getString(7);
                String AlPemilik = cursor.getString(8);
                int MilikKe = cursor.getInt(9);
                String NmMerekKb = cursor.getString(10);
                String NmModelKb = cursor.getString(11);
                String ThBuatan = cursor.getString(12);
                String TglAkhirPajak = cursor.getString(13);
                String TglAkhirStnkb = cursor.getString(14);
                String KdExpedisi = cursor.getString(15);
                String TgPermintaanKirim = cursor.getString(16);
                // Same float rendering as in getShipmentById.
                float BiayaKirim = cursor.getFloat(17);
                String KdBayarExpedisi = cursor.getString(18);
                String NoHp = cursor.getString(19);
                String TglBayarExpedisi = cursor.getString(20);
                String NoResi = cursor.getString(21);
                int StatusProses = cursor.getInt(22);
                String KodeQR = cursor.getString(23);

                row.put("IdPengiriman", String.valueOf(IdPengiriman));
                row.put("KodeBayar", KodeBayar);
                row.put("NoPolisi", NoPolisi);
                row.put("KdPlat", KdPlat);
                row.put("NoRangka", NoRangka);
                row.put("NoMesin", NoMesin);
                row.put("KdWil", KdWil);
                row.put("NmPemilik", NmPemilik);
                row.put("AlPemilik", AlPemilik);
                row.put("MilikKe", String.valueOf(MilikKe));
                row.put("NmMerekKb", NmMerekKb == null ? "" : NmMerekKb);
                row.put("NmModelKb", NmModelKb == null ? "" : NmModelKb);
                row.put("ThBuatan", ThBuatan == null ? "" : ThBuatan);
                row.put("TglAkhirPajak", TglAkhirPajak == null ? "" : TglAkhirPajak);
                row.put("TglAkhirStnkb", TglAkhirStnkb == null ? "" : TglAkhirStnkb);
                row.put("KdExpedisi", KdExpedisi);
                row.put("TgPermintaanKirim", TgPermintaanKirim);
                row.put("BiayaKirim", String.valueOf(BiayaKirim));
                row.put("KdBayarExpedisi", KdBayarExpedisi);
                row.put("NoHp", NoHp);
                row.put("TglBayarExpedisi", TglBayarExpedisi == null ? "" : TglBayarExpedisi);
                row.put("NoResi", NoResi == null ? "" : NoResi);
                row.put("StatusProses", String.valueOf(StatusProses));
                row.put("KodeQR", KodeQR == null ? "" : KodeQR);

                // adding shipment to PengirimanSKKP
                PengirimanSKKP.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return shipment list
        return PengirimanSKKP;
    }

    /*
     * Set NoSmsTmp
     */
    public void setTmpSmsNumber(String noSms) {
        // Keeps a single row: the sender number of the last code request.
        SQLiteDatabase db = this.getWritableDatabase();
        // Clearing first means getTmpSmsNumber reads the value from the latest call rather than an
        // older one.
        db.delete("NoSmsTmp", null, null);
        ContentValues values = new ContentValues();
        values.put("NoSms", noSms);
        db.insert("NoSmsTmp", null, values);
        db.close();
    }

    /*
     * Get NoSmsTmp
     */
    public String getTmpSmsNumber() {
        // Returns "" when the table is empty, for example before setTmpSmsNumber has run; a row
        // stored with a null number comes back as null, not "".
        String hasil = "";
        String query = "SELECT  * FROM NoSmsTmp";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            // Only the first column of the first row is read; NoSmsTmp has just the NoSms column.
            hasil = cursor.getString(0);
        }
        cursor.close();
        db.close();
        // return first number
        return hasil;
    }

}
