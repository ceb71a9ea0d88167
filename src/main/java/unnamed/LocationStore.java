/*
 * Keeps the app's data in MIDP record stores. Settings are text records of the form "key=value" in
 * "cfg". The region and country lists are one binary record each in "loct" and "cts". An index of
 * bounding boxes is kept in "locStIdx", and camera entries are spread over six data stores named
 * "locs0" to "locs5". The settings and list helpers all work through the single currentStore
 * reference, which is opened and closed around each call. The data stores stay open once used,
 * until closeAll. load restores state at startup, saveLocations and saveLocationIndex write new
 * data, and findLocations reads it back for a map area into SpeedAlert.currentCamera.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import speedalert.SpeedAlert;

public final class LocationStore {
    /**
     * The one store the key-value and list helpers act on. Opening another store replaces this
     * reference, so every openStore must be matched by closeStore before the next openStore.
     */
    private RecordStore currentStore;
    /**
     * Index i holds the store named "locs" followed by i, and storeOpened[i] records whether it is
     * currently open. The count of six is also hard-coded in every loop below.
     */
    private RecordStore[] stores = new RecordStore[6];
    private boolean[] storeOpened = new boolean[6];
    private SpeedAlert app;
    /**
     * Shared record reader. It is set up at the start of each read pass and set back to null after
     * closing.
     */
    private RecordStoreInput reader;

    public LocationStore(SpeedAlert midlet) {
        app = midlet;
    }

    /**
     * Creates the store if it is missing. On failure the error is ignored and currentStore keeps
     * its previous value.
     */
    private void openStore(String name) {
        try {
            currentStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Opening creates the store if needed and sets the flag only on success, so a store that fails
     * to open is tried again on the next call. Closing an unset or closed store throws, and that
     * is ignored, leaving the flag as it was.
     */
    private void setStoreOpen(int index, boolean open) {
        int i = index;
        if (open) {
            try {
                stores[i] = RecordStore.openRecordStore(new StringBuffer("locs").append(index).toString(), true);
                storeOpened[i] = true;
                return;
            } catch (Exception e) {
                return;
            }
        }
        try {
            stores[i].closeRecordStore();
            storeOpened[i] = false;
        } catch (Exception e2) {
        }
    }

    private void closeStore() {
        try {
            currentStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * deleteAll relies on this, because RMS refuses to delete a store that is still open.
     */
    public final void closeAll() {
        for (int i = 0; i < 6; i++) {
            setStoreOpen(i, false);
        }
    }

    /**
     * A full store makes the add run once more. Any other store error, or a second full store,
     * ends the loop and returns 0, which is never a valid record id.
     */
    private static int addRecord(RecordStore store, byte[] data) {
        int recordId = 0;
        boolean retry = false;
        do {
            try {
                recordId = store.addRecord(data, 0, data.length);
                retry = false;
                continue;
            } catch (RecordStoreFullException e) {
                // retry goes from false to true on the first full-store error and back to false on
                // a second, so at most two attempts are made.
                retry = !retry;
                continue;
            } catch (RecordStoreNotOpenException e2) {
                retry = false;
                continue;
            } catch (RecordStoreException e3) {
                retry = false;
                continue;
            }
        } while (retry);
        return recordId;
    }

    private static String parseValue(String str) {
        // Returns the trimmed text after the first '=', so "mph=1" gives "1". Without an '=' the
        // index is -1 + 1 = 0, and the whole record comes back trimmed.
        return str.substring(str.indexOf("=") + 1, str.length()).trim();
    }

    /**
     * Scans the records in the enumeration's own order and takes the first one that starts with
     * the key. A missing key and any read error both give "", so callers treat "" as "not stored".
     * The bytes are decoded with the platform's default encoding.
     */
    private String getValue(String key) {
        String record = null;
        try {
            RecordEnumeration enumeration = currentStore.enumerateRecords(null, null, false);
            String element = null;
            do {
                if (!enumeration.hasNextElement()) {
                    enumeration.destroy();
                    return "";
                }
                element = new String(enumeration.nextRecord());
            } while (!element.startsWith(key));
            enumeration.destroy();
            return parseValue(element);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites the first record whose text starts with the key, or appends a new "key=value"
     * record when none does. Every store error is ignored, so a failed write leaves the old value
     * or nothing.
     */
    private void putValue(String key, String value) {
        int recordId = 0;
        String element = null;
        boolean added = false;
        try {
            RecordEnumeration enumeration = currentStore.enumerateRecords(null, null, false);
            while (true) {
                if (!enumeration.hasNextElement()) {
                    break;
                }
                recordId = enumeration.nextRecordId();
                element = new String(currentStore.getRecord(recordId));
                if (element.startsWith(key)) {
                    byte[] recordData = new StringBuffer(String.valueOf(key)).append("=").append(value).toString().getBytes();
                    currentStore.setRecord(recordId, recordData, 0, recordData.length);
                    added = true;
                    break;
                }
            }
            enumeration.destroy();
            if (!added) {
                addRecord(currentStore, new StringBuffer(String.valueOf(key)).append("=").append(value).toString().getBytes());
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreFullException e2) {
        } catch (RecordStoreException e3) {
        } catch (Exception e4) {
        }
    }

    /**
     * Adds the record without looking for an existing key. A second record for the same key can
     * exist afterwards, and getValue returns whichever one the enumeration reaches first.
     */
    private void appendRecord(byte[] data) {
        addRecord(currentStore, data);
    }

    /**
     * Adds up the free bytes of the six data stores, opening any that are closed. A store that
     * cannot be opened is null, so its call throws and it is skipped.
     */
    public final int getAvailableSize() {
        int total = 0;
        for (int i = 0; i < 6; i++) {
            try {
                if (!storeOpened[i]) {
                    setStoreOpen(i, true);
                }
                total += stores[i].getSizeAvailable();
            } catch (Exception e) {
            }
        }
        return total;
    }

    /**
     * Settings are read first because they set licensed, which decides whether the index is loaded
     * here, and pendingCountry, which loadLocations applies.
     */
    public final void load() {
        loadSettings();
        loadLocations();
        if (app.licensed) {
            loadLocationIndex();
        }
    }

    /**
     * Each key is optional: an empty result keeps the current static value, and numbers that fail
     * to parse fall back to 0 where a fallback is given.
     */
    private void loadSettings() {
        openStore("cfg");
        String val = getValue("wiz");
        // saveWizardDone writes "fin" under "wiz".
        if (val.equals("fin")) {
            app.licensed = true;
        }
        String locked = getValue("hlck");
        // Any non-empty value counts; saveLocked writes "true".
        if (!locked.equals("")) {
            app.exitPending = true;
        }
        String licenseCode = getValue("lic");
        // A code already set in this session, for example from the licence form, wins over the
        // stored one.
        if (!licenseCode.equals("") && (SpeedAlert.licenseCode == null || SpeedAlert.licenseCode.length() == 0)) {
            SpeedAlert.licenseCode = licenseCode;
        }
        String installId = getValue("iid");
        if (!installId.equals("")) {
            SpeedAlert.installId = installId;
        }
        String deviceToken = getValue("mybt");
        if (!deviceToken.equals("")) {
            SpeedAlert.deviceToken = deviceToken;
        } else {
            // When no device token is stored, the local Bluetooth address is fetched and saved so
            // later starts reuse it. A failure leaves an empty token and saves nothing.
            try {
                SpeedAlert.deviceToken = BluetoothPicker.getLocalAddress();
                putValue("mybt", SpeedAlert.deviceToken);
            } catch (Exception e) {
                SpeedAlert.deviceToken = "";
            }
        }
        String tFirst = getValue("tFirst");
        if (!tFirst.equals("")) {
            SpeedAlert.lastTimestamp = tFirst;
        }
        String tNr = getValue("tNr");
        if (!tNr.equals("")) {
            try {
                SpeedAlert.startCount = Integer.parseInt(tNr);
            } catch (Exception e2) {
                SpeedAlert.startCount = 0;
            }
        }
        String bturl = getValue("bturl");
        if (!bturl.equals("")) {
            app.gpsUrl = bturl;
            // A stored button URL also switches on gpsSourcePending.
            SpeedAlert.gpsSourcePending = true;
        }
        String btname = getValue("btname");
        if (!btname.equals("")) {
            app.gpsName = btname;
        }
        String reg = getValue("reg");
        // The stored text is compared with flagOn written out as a decimal string, which is the
        // same form saveRegistered writes.
        if (!reg.equals("") && reg.equalsIgnoreCase(new StringBuffer().append(SpeedAlert.flagOn).toString())) {
            SpeedAlert.communityRegistered = true;
        }
        String mph = getValue("mph");
        // The units are set after closeStore below: setUnits saves them to "cfg" again, and that
        // nested open and close would close the store read here.
        boolean useMph;
        if (!mph.equals("") && mph.equalsIgnoreCase(new StringBuffer().append(SpeedAlert.flagOn).toString())) {
            useMph = true;
        } else {
            useMph = false;
        }
        String lufin = getValue("lufin");
        // The splash counts as done unless "lufin" is stored with a value other than flagOn; a
        // missing key also counts as done.
        if (!lufin.equals("") && !lufin.equalsIgnoreCase(new StringBuffer().append(SpeedAlert.flagOn).toString())) {
            SpeedAlert.splashDone = false;
        } else {
            SpeedAlert.splashDone = true;
        }
        String cid = getValue("cid");
        if (!cid.equals("")) {
            try {
                SpeedAlert.pendingCountry = Integer.parseInt(cid);
            } catch (Exception e3) {
                SpeedAlert.pendingCountry = 0;
            }
        }
        String netEnabled = getValue("cw");
        if (!netEnabled.equals("")) {
            try {
                SpeedAlert.networkEnabled = netEnabled.equals(new StringBuffer().append(SpeedAlert.flagOn).toString());
            } catch (Exception ex) {
            }
        }
        String lastUpdate = getValue("lupd");
        if (!lastUpdate.equals("")) {
            try {
                SpeedAlert.lastCheckDate = lastUpdate;
            } catch (Exception ex) {
            }
        }
        String lastCamUpdate = getValue("lcupd");
        if (!lastCamUpdate.equals("")) {
            try {
                SpeedAlert.lastCamDate = lastCamUpdate;
            } catch (Exception ex) {
            }
        }
        // Counting opens all six data stores, and they stay open after this method returns.
        SpeedAlert.cameraCount = countRecords();
        try {
            // A missing "upint" gives "", which parseInt rejects, so checkPeriodType keeps its
            // current value.
            SpeedAlert.checkPeriodType = Integer.parseInt(getValue("upint"));
        } catch (Exception e5) {
        }
        closeStore();
        app.mapScreen.setUnits(useMph);
    }

    /**
     * Reads both lists into temporary vectors and publishes them only when both are non-empty. A
     * missing or unreadable store therefore leaves the lists held in memory as they were.
     */
    private void loadLocations() {
        Vector tempRegions = new Vector();
        Vector tempCountries = new Vector();
        int selCount = 0;
        openStore("loct");
        try {
            reader = new RecordStoreInput(currentStore);
            // Each "loct" record holds an int count and then, for each entry, an int code, a UTF
            // label, an int selected flag and a UTF abbr. saveRecords writes the same order.
            RecordEnumeration recEnum = currentStore.enumerateRecords(null, null, false);
            while (recEnum.hasNextElement()) {
                reader.readRecord(recEnum.nextRecordId());
                int locationCount = reader.readInt();
                for (int i = 0; i < locationCount; i++) {
                    int priority = SpeedAlert.flagOff;
                    Record region = new Record();
                    region.code = reader.readInt();
                    String label = reader.readUTF();
                    int len = label.length();
                    // a trailing "-s" marks a selected entry
                    if (label.endsWith("-s")) {
                        priority = SpeedAlert.flagOn;
                        label = label.substring(0, len - 2);
                    }
                    region.selected = priority;
                    region.label = label;
                    boolean selected = false;
                    // This int sets enabled and is what selCount counts. The "-s" suffix sets the
                    // separate selected field instead.
                    int val = reader.readInt();
                    if (val == SpeedAlert.flagOn) {
                        selected = true;
                        selCount++;
                    }
                    region.enabled = selected;
                    region.abbr = reader.readUTF();
                    tempRegions.addElement(region);
                }
                reader.close();
                reader = null;
            }
            recEnum.destroy();
        } catch (Exception e) {
        }
        closeStore();
        openStore("cts");
        try {
            reader = new RecordStoreInput(currentStore);
            // Each "cts" entry is an int code, a UTF label, a UTF abbr and an int region flag.
            RecordEnumeration recEnum2 = currentStore.enumerateRecords(null, null, false);
            while (recEnum2.hasNextElement()) {
                reader.readRecord(recEnum2.nextRecordId());
                int locationCount = reader.readInt();
                for (int i = 0; i < locationCount; i++) {
                    Record region = new Record();
                    region.code = reader.readInt();
                    region.label = reader.readUTF();
                    region.abbr = reader.readUTF();
                    // flagOn here marks the entry as a region.
                    int val = reader.readInt();
                    if (val == SpeedAlert.flagOn) {
                        region.region = true;
                    }
                    tempCountries.addElement(region);
                }
                reader.close();
                reader = null;
            }
            recEnum2.destroy();
        } catch (Exception e2) {
        }
        closeStore();
        if (!tempRegions.isEmpty() && !tempCountries.isEmpty()) {
            SpeedAlert.loadRegions(tempRegions, selCount);
            SpeedAlert.loadCountries(tempCountries);
            // The country read from "cid" in loadSettings is applied only after both lists are in
            // place.
            SpeedAlert.setSelectedCountry(SpeedAlert.pendingCountry, true);
        }
    }

    /**
     * Each record is one Bounds, with its fields read in the order saveLocationIndex writes them.
     * updateList is replaced only when at least one entry was read.
     */
    private void loadLocationIndex() {
        try {
            openStore("locStIdx");
            reader = new RecordStoreInput(currentStore);
            RecordEnumeration recEnum = currentStore.enumerateRecords(null, null, false);
            Vector tempList = new Vector();
            while (recEnum.hasNextElement()) {
                reader.readRecord(recEnum.nextRecordId());
                Bounds bounds = new Bounds();
                bounds.minX = reader.readDouble();
                bounds.maxX = reader.readDouble();
                bounds.minY = reader.readDouble();
                bounds.maxY = reader.readDouble();
                bounds.startRecord = reader.readInt();
                bounds.endRecord = reader.readInt();
                bounds.name = reader.readUTF();
                bounds.storeIndex = reader.readInt();
                tempList.addElement(bounds);
            }
            if (!tempList.isEmpty()) {
                SpeedAlert.updateList = tempList;
            }
            recEnum.destroy();
            reader.close();
            reader = null;
            closeStore();
        } catch (Exception e) {
            // A failed load closes the index store, clears the current camera list and marks the
            // splash as dismissed, which is the same fallback findLocations uses.
            closeStore();
            SpeedAlert.currentCamera = null;
            SpeedAlert.splashDismissed = true;
        }
    }

    /**
     * Walks the index entries in order. For each box containing the centre point, it reads records
     * startRecord to endRecord from that entry's data store and keeps those with latitude in
     * [minX, maxX] and longitude in [minY, maxY]; X is latitude here. Setting dlFlag stops the
     * walk and leaves currentCamera unchanged. If the index still cannot be loaded, updateList
     * stays null, elements() throws, and the catch below clears currentCamera.
     */
    public final synchronized void findLocations(double minX, double maxX, double minY, double maxY, double centerX, double centerY) {
        try {
            CameraList cameraList = new CameraList(app);
            if (SpeedAlert.updateList == null) {
                loadLocationIndex();
            }
            Enumeration elements = SpeedAlert.updateList.elements();
            // Each index entry is worth an equal share of the progress. With four entries the step
            // is 25. In the second entry (progress 1.0), covering records 10 to 19, the stepSize
            // is 10, so record 15 shows (1 + 5/10) * 25 = 37.5.
            double percentStep = 100.0 / SpeedAlert.updateList.size();
            double progress = 0.0;
            while (!SpeedAlert.dlFlag && elements.hasMoreElements()) {
                Bounds bounds = (Bounds) elements.nextElement();
                if (CameraList.isInside(bounds, centerX, centerY)) {
                    int start = bounds.startRecord;
                    int end = bounds.endRecord;
                    int index = bounds.storeIndex;
                    // A start or end of -1 marks an entry with no record range, so it is skipped
                    // but still counts toward progress.
                    if (start != -1 && end != -1) {
                        if (!storeOpened[index]) {
                            setStoreOpen(index, true);
                        }
                        reader = new RecordStoreInput(stores[index]);
                        double stepSize = Math.abs(end - start) + 1.0;
                        for (int i = start; i <= end; i++) {
                            // progress in percent over all index entries
                            SpeedAlert.loadPercent = new StringBuffer()
                                    .append(SpeedAlert.formatNumber((progress + Math.abs(i - start) / stepSize) * percentStep, 2)).toString();
                            try {
                                reader.readRecord(i);
                                // Only the first three fields are read before the area test. The
                                // rest of the record is read only for matches, in the same order
                                // saveLocations writes them.
                                int countryId = reader.readInt();
                                double lat = reader.readDouble();
                                double lon = reader.readDouble();
                                if (lat >= minX && lat <= maxX && lon >= minY && lon <= maxY) {
                                    GeoInfo info = new GeoInfo();
                                    info.countryId = countryId;
                                    info.latitude = lat;
                                    info.longitude = lon;
                                    info.typeId = reader.readInt();
                                    info.id = reader.readInt();
                                    info.district = reader.readUTF();
                                    // enabled follows whether the entry's type is selected at the
                                    // time of this search.
                                    info.enabled = SpeedAlert.isRegionSelected(info.typeId);
                                    info.description = reader.readUTF();
                                    info.street = reader.readUTF();
                                    info.directionType = reader.readUTF();
                                    info.speedLimit = reader.readInt();
                                    info.direction = reader.readInt();
                                    cameraList.addElement(info);
                                }
                            } catch (Exception ex) {
                            }
                            // Checked after each record so a cancel takes effect inside a long
                            // range, not only between index entries.
                            if (SpeedAlert.dlFlag) break;
                        }
                        reader.close();
                        reader = null;
                    }
                }
                progress += 1.0;
            }
            // A cancelled search publishes nothing, so the previous list stays current.
            if (SpeedAlert.dlFlag) {
                return;
            }
            cameraList.minX = minX;
            cameraList.maxX = maxX;
            cameraList.minY = minY;
            cameraList.maxY = maxY;
            SpeedAlert.currentCamera = cameraList;
            // A successful search clears the flag that the failure paths set.
            if (SpeedAlert.splashDismissed) {
                SpeedAlert.splashDismissed = false;
            }
        } catch (Exception e) {
            SpeedAlert.currentCamera = null;
            SpeedAlert.splashDismissed = true;
        }
    }

    /**
     * Rewrites both lists from scratch, one record per store. The field order written here is the
     * order loadLocations reads. The result is false only if an exception escapes; store errors
     * inside the helpers do not reach it.
     */
    public final synchronized boolean saveRecords(Vector regions, Vector countries) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);
        try {
            try {
                RecordStore.deleteRecordStore("loct");
            } catch (Exception e) {
            }
            try {
                RecordStore.deleteRecordStore("cts");
            } catch (Exception e2) {
            }
            Enumeration enumeration = regions.elements();
            writer.writeInt(regions.size());
            while (enumeration.hasMoreElements()) {
                Record entry = (Record) enumeration.nextElement();
                String labelText = entry.label;
                if (entry.selected == SpeedAlert.flagOn) {
                    // The "-s" suffix carries the selected flag and is stripped again on load.
                    labelText = new StringBuffer(String.valueOf(labelText)).append("-s").toString();
                }
                writer.writeInt(entry.code);
                writer.writeUTF(labelText);
                int selected = SpeedAlert.flagOff;
                if (entry.enabled) {
                    selected = SpeedAlert.flagOn;
                }
                writer.writeInt(selected);
                writer.writeUTF(entry.abbr);
            }
            // Flushed so the buffer holds the whole region list before it is copied into the
            // record.
            writer.flush();
            try {
                RecordStore.deleteRecordStore("loct");
            } catch (Exception ex) {
            }
            openStore("loct");
            addRecord(currentStore, buffer.toByteArray());
            closeStore();
            // The writer still wraps this buffer, so after the reset the country list starts at
            // byte 0 instead of following the region bytes.
            buffer.reset();
            writer.writeInt(countries.size());
            Enumeration enumeration2 = countries.elements();
            while (enumeration2.hasMoreElements()) {
                Record entry = (Record) enumeration2.nextElement();
                String labelText = entry.label;
                writer.writeInt(entry.code);
                writer.writeUTF(labelText);
                // writeUTF throws on null, so a missing abbr is stored as an empty string.
                writer.writeUTF(entry.abbr == null ? "" : entry.abbr);
                int ready = SpeedAlert.flagOff;
                if (entry.region) {
                    ready = SpeedAlert.flagOn;
                }
                writer.writeInt(ready);
            }
            writer.flush();
            try {
                RecordStore.deleteRecordStore("cts");
            } catch (Exception ex) {
            }
            openStore("cts");
            addRecord(currentStore, buffer.toByteArray());
            closeStore();
            buffer.reset();
            buffer.close();
            writer.close();
            return true;
        } catch (Exception e3) {
            return false;
        }
    }

    /**
     * Removes the index and all six data stores. The stores must be closed first because RMS will
     * not delete an open store. "cfg", "loct" and "cts" are kept.
     */
    public final void deleteAll() {
        closeAll();
        try {
            RecordStore.deleteRecordStore("locStIdx");
        } catch (Exception e) {
        }
        for (int i = 0; i < 6; i++) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer("locs").append(i).toString());
            } catch (Exception e2) {
            }
        }
    }

    /**
     * The network flag is saved together with the licence data.
     */
    public final void saveLicense(String licenseCode, String installId) {
        openStore("cfg");
        putValue("lic", licenseCode);
        putValue("iid", installId);
        putValue("cw", new StringBuffer().append(SpeedAlert.networkEnabled ? SpeedAlert.flagOn : SpeedAlert.flagOff).toString());
        closeStore();
    }

    public final void saveFirstTrial() {
        openStore("cfg");
        putValue("tFirst", SpeedAlert.lastTimestamp);
        putValue("tNr", new StringBuffer().append(SpeedAlert.startCount).toString());
        closeStore();
    }

    /**
     * With directAppend, a new "upint=" record is added without scanning for an old one. Otherwise
     * putValue replaces the existing value in place.
     */
    public final void saveUpdateInterval(int intervalType, boolean directAppend) {
        int value = intervalType;
        openStore("cfg");
        if (directAppend) {
            String line = new StringBuffer("upint=").append(value).toString();
            appendRecord(line.getBytes());
        } else {
            putValue("upint", new StringBuffer(String.valueOf(value)).toString());
        }
        closeStore();
    }

    /**
     * Same two modes as saveUpdateInterval, applied to the button URL and name keys.
     */
    public final void saveGpsDevice(String url, String name, boolean directAppend) {
        openStore("cfg");
        if (directAppend) {
            String line = new StringBuffer("bturl=").append(url).toString();
            appendRecord(line.getBytes());
            String line2 = new StringBuffer("btname=").append(name).toString();
            appendRecord(line2.getBytes());
        } else {
            putValue("bturl", url);
            putValue("btname", name);
        }
        closeStore();
    }

    public final void saveWizardDone() {
        openStore("cfg");
        putValue("wiz", "fin");
        closeStore();
    }

    public final void saveRegistered(boolean registered) {
        openStore("cfg");
        putValue("reg", new StringBuffer().append(registered ? SpeedAlert.flagOn : SpeedAlert.flagOff).toString());
        closeStore();
    }

    public final void saveMph(boolean useMph) {
        openStore("cfg");
        putValue("mph", new StringBuffer().append(useMph ? SpeedAlert.flagOn : SpeedAlert.flagOff).toString());
        closeStore();
    }

    /**
     * Writes only when splashDone is true or toggleFlag equals checkToggle. forceSave skips
     * refreshing the in-memory values but still writes the current ones, with "lufin" taken from
     * the splashDone argument. For example, splashDone true, forceSave false and updateCameraDate
     * true stamp both dates with the current time and write "lufin", "lcupd" and "lupd".
     */
    public final void saveLastUpdate(boolean updateCameraDate, boolean splashDone, boolean forceSave, boolean updateCountryCount, boolean checkToggle) {
        if (splashDone || SpeedAlert.toggleFlag == checkToggle) {
            if (!forceSave) {
                SpeedAlert.splashDone = splashDone;
                SpeedAlert.lastCheckDate = SpeedAlert.formatDateTime(new Date(System.currentTimeMillis()));
                if (updateCameraDate) {
                    SpeedAlert.lastCamDate = SpeedAlert.lastCheckDate;
                }
                if (updateCountryCount) {
                    SpeedAlert.cameraCount = countRecords();
                }
            }
            openStore("cfg");
            int value = SpeedAlert.flagOn;
            if (!splashDone) {
                value = SpeedAlert.flagOff;
            }
            putValue("lufin", new StringBuffer().append(value).toString());
            if (updateCameraDate) {
                putValue("lcupd", SpeedAlert.lastCheckDate);
            }
            putValue("lupd", SpeedAlert.lastCheckDate);
            closeStore();
        }
    }

    public final void saveLocked() {
        openStore("cfg");
        putValue("hlck", "true");
        closeStore();
    }

    public final void saveCid(int cid) {
        openStore("cfg");
        putValue("cid", new StringBuffer().append(cid).toString());
        closeStore();
    }

    /**
     * Sums the record counts of the six data stores, opening any that are closed. Stores that
     * cannot be opened add nothing.
     */
    private int countRecords() {
        int total = 0;
        for (int i = 0; i < 6; i++) {
            try {
                if (!storeOpened[i]) {
                    setStoreOpen(i, true);
                }
                total += stores[i].getNumRecords();
            } catch (Exception e) {
            }
        }
        return total;
    }

    /**
     * Replaces the whole index. Each Bounds becomes its own record in the order loadLocationIndex
     * reads, and a null list leaves an empty store. Errors end the write silently, so a partly
     * written index can remain.
     */
    public final void saveLocationIndex(Vector locList) {
        try {
            RecordStore.deleteRecordStore("locStIdx");
        } catch (Exception e) {
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);
        try {
            openStore("locStIdx");
            if (locList != null) {
                Enumeration elements = locList.elements();
                while (elements.hasMoreElements()) {
                    Bounds bounds = (Bounds) elements.nextElement();
                    writer.writeDouble(bounds.minX);
                    writer.writeDouble(bounds.maxX);
                    writer.writeDouble(bounds.minY);
                    writer.writeDouble(bounds.maxY);
                    int start = bounds.startRecord;
                    writer.writeInt(start);
                    int end = bounds.endRecord;
                    writer.writeInt(end);
                    String name = bounds.name;
                    writer.writeUTF(name);
                    int dataIndex = bounds.storeIndex;
                    writer.writeInt(dataIndex);
                    // Flush, copy, then reset, so each record holds exactly one entry.
                    writer.flush();
                    addRecord(currentStore, buffer.toByteArray());
                    buffer.reset();
                }
            }
            buffer.close();
            writer.close();
            closeStore();
        } catch (Exception e) {
        }
    }

    /**
     * Picks a target data store from the record count, one store per 1000 records, capped at the
     * last store. For example, 2350 records gives store 2, and 7200 gives 7, which is capped to 5.
     * A Bounds whose name is already known keeps its existing store. Each GeoInfo becomes one
     * record, and the Bounds is then given its record range and store and passed to
     * app.storeUpdate. The return value counts the records written, and on an exception it is the
     * count reached so far.
     */
    public final synchronized int saveLocations(Vector updates, boolean recalcIndex, int index) {
        boolean first;
        int totalNew = 0;
        int countVal = index;
        if (recalcIndex) {
            countVal = countRecords();
        }
        // new data goes to the store picked by record count, 1000 per store
        int storeIdx = countVal / 1000;
        if (storeIdx >= 6) {
            storeIdx = 5;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);
        try {
            int lastRecordId = -1;
            Enumeration enumeration = updates.elements();
            while (enumeration.hasMoreElements()) {
                int idx = storeIdx;
                Bounds bounds = (Bounds) enumeration.nextElement();
                Bounds existingBounds = SpeedAlert.findUpdate(bounds.name);
                if (existingBounds != null) {
                    idx = existingBounds.storeIndex;
                }
                if (!storeOpened[idx]) {
                    setStoreOpen(idx, true);
                }
                Enumeration dataElements = bounds.elements();
                first = true;
                while (dataElements.hasMoreElements()) {
                    GeoInfo geo = (GeoInfo) dataElements.nextElement();
                    // The first three fields must stay first, because findLocations reads only
                    // those before deciding whether to read the rest.
                    writer.writeInt(geo.countryId);
                    writer.writeDouble(geo.latitude);
                    writer.writeDouble(geo.longitude);
                    writer.writeInt(geo.typeId);
                    writer.writeInt(geo.id);
                    writer.writeUTF(geo.district);
                    writer.writeUTF(geo.description);
                    writer.writeUTF(geo.street);
                    writer.writeUTF(geo.directionType);
                    writer.writeInt(geo.speedLimit);
                    writer.writeInt(geo.direction);
                    totalNew++;
                    writer.flush();
                    // One bounds' records are added back to back, and RMS gives each new record
                    // the next id, so they form the range startRecord to endRecord that
                    // findLocations walks. A 0 here means the add failed.
                    int recordId = addRecord(stores[idx], buffer.toByteArray());
                    buffer.reset();
                    lastRecordId = recordId;
                    if (first) {
                        bounds.startRecord = lastRecordId;
                        first = false;
                    }
                }
                bounds.storeIndex = idx;
                // lastRecordId is not reset between bounds, so a Bounds with no elements gets the
                // previous entry's last id, or -1 if nothing has been written yet in this call.
                bounds.endRecord = lastRecordId;
                app.storeUpdate(bounds);
            }
            buffer.reset();
            buffer.close();
            writer.close();
            return totalNew;
        } catch (Exception e) {
            return totalNew;
        }
    }
}
