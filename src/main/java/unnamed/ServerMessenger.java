/*
 * Builds the XML request bodies sent to the server and parses its XML replies into lists, stored
 * locations and calls back into the SpeedAlert instance. The four public static builders only
 * concatenate strings. handleResponse filters a reply by its toggle value and hands it to
 * parseResponse, which dispatches on the root element name. Parsing writes many SpeedAlert statics
 * (install id, session id, notice texts, saved counts) and the locationStore, and paged replies
 * call submitSpeedQuery to fetch the next page, so one request can lead to a chain of replies
 * through this object. GeneralResp replies, unknown roots and parse failures end in showError,
 * which picks between a load error, a plain alert and a trial prompt.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import org.kxml2.io.KXmlParser;

import speedalert.SpeedAlert;

public final class ServerMessenger{
    /**
     * A single KXmlParser is reused for every reply and is reset by setInput at the start of each
     * parse.
     */
    private KXmlParser parser;
    private SpeedAlert alert;
    private static String xmlVersion = "1.0";
    private static String xmlEncoding = "UTF-8";
    /**
     * Server result codes are compared as strings: 100 counts as success everywhere, 105 is
     * accepted alongside 100 by GetLocDataResp, 113 makes UpdLocDataResp reload, and 114 and 115
     * change how showError ends.
     */
    private String okCode = "100";
    private String noDataCode = "105";
    private String reloadCode = "113";
    private String trialCode = "114";
    private String exitCode = "115";
    /**
     * "-1" means no nearest station. Only an NStId or NStIdx element in a GetLocDataResp changes
     * these two, and both are passed back through submitSpeedQuery to ask for the next page.
     */
    private String nearestStationId;
    private String nearestStationIdx;
    /**
     * Charset used for the first parse of every reply; nothing in this class changes it, and the
     * fallback is only passed to the retry call.
     */
    private String parseEncoding;
    private String defaultEncoding = "UTF-8";
    private String fallbackEncoding = "ISO-8859-1";
    /**
     * True outside a retry. parseResponse clears it for the one ISO-8859-1 attempt, so a second
     * failure is reported instead of retried again.
     */
    private boolean firstAttempt = true;
    /**
     * Last toggle passed to handleResponse, stored before the match check and handed to
     * saveLastUpdate and submitSpeedQuery, including from showError.
     */
    private boolean toggle;

    /**
     * Both nearest-station values start at "-1", and the first parse of each reply uses UTF-8.
     */
    public ServerMessenger(SpeedAlert alert){
        this.parser = new KXmlParser();
        this.alert = alert;
        this.nearestStationId = "-1";
        this.nearestStationIdx = "-1";
        this.parseEncoding = defaultEncoding;
    }

    /**
     * With the two static values this returns <?xml version="1.0" encoding="UTF-8"?>.
     */
    private static String xmlHeader(){
        return new StringBuffer("<?xml version=\"").append(xmlVersion).append("\" encoding=\"").append(xmlEncoding).append("\"?>").toString();
    }

    private static String openTag(String tagName){
        return new StringBuffer("<").append(tagName).append(">").toString();
    }

    private static String closeTag(String tagName){
        return new StringBuffer("</").append(tagName).append(">").toString();
    }

    /**
     * Content is wrapped as given, so element("Lang", "de") gives <Lang>de</Lang>; a null content
     * is appended by StringBuffer as the text null.
     */
    private static String element(String tagName, String content){
        return new StringBuffer("<").append(tagName).append(">").append(content).append("</").append(tagName).append(">").toString();
    }

    /**
     * Builds the first request of a session. Child order is fixed: Vs, Lic, optional IId, optional
     * CBt, UA, Cty, Lang, CAv. For a catalogVersion of 7 the tail reads
     * <CAv>7</CAv></GetInitListsReq>.
     */
    public static String getInitListsRequest(String licenseCode, String installId, String countryCodesCsv, String langCodesCsv, int catalogVersion, String clientVersion, String userAgent){
        StringBuffer sb = new StringBuffer();
        sb.append(xmlHeader());
        sb.append(openTag("GetInitListsReq"));
        sb.append(element("Vs", clientVersion));
        sb.append(element("Lic", licenseCode));
        // A null or empty install id leaves IId out; the IId element of the reply is what
        // parseResponse later stores into SpeedAlert.installId.
        if(installId != null && installId.length() > 0){
            sb.append(element("IId", installId));
        }

        // CBt depends on the static SpeedAlert.trialMode rather than a parameter, and carries
        // SpeedAlert.deviceToken.
        if(SpeedAlert.trialMode){
            sb.append(element("CBt", SpeedAlert.deviceToken));
        }

        sb.append(element("UA", userAgent));
        // countryCodesCsv and langCodesCsv are inserted unchanged, and catalogVersion is written
        // in decimal.
        sb.append(new StringBuffer(String.valueOf(element("Cty", countryCodesCsv))).append(element("Lang", langCodesCsv)).append(element("CAv", new StringBuffer().append(catalogVersion).toString())).append(closeTag("GetInitListsReq")).toString());
        return sb.toString();
    }

    /**
     * Builds a location data request. nearestStationId must not be null, since equalsIgnoreCase is
     * called on it; "-1" in any letter case leaves out both StId and StIdx. A countryId of 12 with
     * isRegion true gives <Reg>12</Reg>, with false <Cty>12</Cty>.
     */
    public static String getLocDataRequest(int countryId, boolean isRegion, String languageCode, String nearestStationId, String nearestStationIdx, String clientVersion, String licenseCode, String installId){
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer(String.valueOf(xmlHeader())).append(openTag("GetLocDataReq")).toString());
        sb.append(element("Vs", clientVersion));
        sb.append(element("Lic", licenseCode));
        sb.append(element("IId", installId));
        sb.append(element(isRegion ? "Reg" : "Cty", new StringBuffer().append(countryId).toString()));
        sb.append(element("Lang", languageCode));
        if(!nearestStationId.equalsIgnoreCase("-1")){
            sb.append(element("StId", nearestStationId));
            sb.append(element("StIdx", nearestStationIdx));
        }

        sb.append(closeTag("GetLocDataReq"));
        return sb.toString();
    }

    /**
     * Builds an incremental update request, shaped like getLocDataRequest but with NIdx for paging
     * and the last update date, time and count. nearestStationIdx must not be null, and "-1" omits
     * NIdx. An updateCount of 3 gives <NrUpd>3</NrUpd>.
     */
    public static String updLocDataRequest(int countryId, boolean isRegion, String languageCode, String nearestStationIdx, String lastUpdateDate, String lastUpdateTime, int updateCount, String clientVersion, String licenseCode, String installId){
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer(String.valueOf(xmlHeader())).append(openTag("UpdLocDataReq")).toString());
        sb.append(element("Vs", clientVersion));
        sb.append(element("Lic", licenseCode));
        sb.append(element("IId", installId));
        sb.append(element(isRegion ? "Reg" : "Cty", new StringBuffer().append(countryId).toString()));
        sb.append(element("Lang", languageCode));
        if(!nearestStationIdx.equalsIgnoreCase("-1")){
            sb.append(element("NIdx", nearestStationIdx));
        }

        sb.append(element("LCUpd", lastUpdateDate));
        sb.append(element("LUpd", lastUpdateTime));
        sb.append(element("NrUpd", new StringBuffer().append(updateCount).toString()));
        sb.append(closeTag("UpdLocDataReq"));
        return sb.toString();
    }

    /**
     * Builds a warning report. Every number is rendered with StringBuffer.append, so a latitude of
     * 48.0 becomes <Lat>48.0</Lat> and a direction of 90 becomes <DrvDir>90.0</DrvDir>.
     */
    public static String repWarnRequest(int reportType, int locationId, double latitude, double longitude, double direction, int alertType, String expectedSpeed, String description, String languageCode, String clientVersion, String licenseCode, String installId){
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer(String.valueOf(xmlHeader())).append(openTag("RepWarnReq")).toString());
        sb.append(element("Vs", clientVersion));
        sb.append(element("Lic", licenseCode));
        sb.append(element("IId", installId));
        sb.append(element("RepType", new StringBuffer().append(reportType).toString()));
        // A locationId of -1 leaves out LocId. A null or "-1" expected speed leaves out MSpeed, and
        // a null or empty description leaves out Desc.
        if(locationId != -1){
            sb.append(element("LocId", new StringBuffer().append(locationId).toString()));
        }

        // Tim is taken from the device clock at build time, formatted by SpeedAlert.formatDateTime
        // and shortened by compactDate, not passed in by the caller.
        sb.append(element("Tim", SpeedAlert.compactDate(SpeedAlert.formatDateTime(new Date(System.currentTimeMillis())))));
        sb.append(new StringBuffer(String.valueOf(element("Lat", new StringBuffer().append(latitude).toString()))).append(element("Long", new StringBuffer().append(longitude).toString())).append(element("DrvDir", new StringBuffer().append(direction).toString())).toString());
        sb.append(element("LocTypeId", new StringBuffer().append(alertType).toString()));
        if(expectedSpeed != null && !expectedSpeed.equals("-1")){
            sb.append(element("MSpeed", expectedSpeed));
        }

        if(description != null && description.length() != 0){
            sb.append(element("Desc", description));
        }

        sb.append(element("Lang", languageCode));
        sb.append(closeTag("RepWarnReq"));
        return sb.toString();
    }

    /**
     * Entry point for a raw reply. requestType is not checked here; it is only forwarded so
     * showError can choose how to react.
     */
    public final void handleResponse(byte[] responseData, int requestType, boolean toggle){
        this.toggle = toggle;
        // A response is parsed only when toggle matches SpeedAlert.toggleFlag. Any other
        // response is dropped without an error, but this.toggle is still overwritten.
        if(toggle == SpeedAlert.toggleFlag){
            parseResponse(responseData, requestType, parseEncoding);
        }

    }

    /**
     * Parses one reply with the given charset and acts on it. Every exception thrown inside lands
     * in the catch below and causes one full re-run with ISO-8859-1, repeating any calls already
     * made. This includes exceptions from the parser, from Integer or Double parsing, and from
     * SpeedAlert or locationStore calls not wrapped in their own try.
     */
    private void parseResponse(byte[] responseData, int requestType, String charsetName){
        try{
            this.parser.setInput(new InputStreamReader(new ByteArrayInputStream(responseData), charsetName));
            this.parser.nextTag();
            // The numeric codes are XmlPullParser event types: 1 is END_DOCUMENT, 2 START_TAG and
            // 3 END_TAG. The reply must start with an element.
            this.parser.require(2, null, null);
            String rootElement = this.parser.getName();
            if(rootElement.equals("GetInitListsResp")){
                Vector countryRecords = new Vector();
                int activeIdx = 0;
                boolean regionPreselected = false;
                // Walks the root's children until the root's END_TAG. Each branch must leave the
                // parser on the child's END_TAG for the check at the bottom of the loop.
                while(this.parser.nextTag() != 3){
                    this.parser.require(2, null, null);
                    String tagName = this.parser.getName();
                    if(tagName.equals("ResCode")){
                        // Any code other than 100 stops reading, and nextTag moves past the
                        // ResCode end. The root check after the loop passes only if that next tag
                        // is the root's END_TAG, and the lists built so far are still loaded
                        // below.
                        if(!this.parser.nextText().equals(this.okCode)){
                            this.parser.nextTag();
                            break;
                        }
                    }else if(tagName.equals("IId")){
                        SpeedAlert.installId = this.parser.nextText();
                    }else if(tagName.equals("CW")){
                        try{
                            // networkEnabled is true only when the text equals SpeedAlert.flagOn
                            // written in decimal. An exception here is swallowed and leaves the
                            // flag as it was.
                            SpeedAlert.networkEnabled = this.parser.nextText().equals(new StringBuffer().append(SpeedAlert.flagOn).toString());
                        }catch(Exception ignore){
                        }
                    }else if(tagName.equals("Locs")){
                        // Locs holds a flat run of Id, Name, Sel, Disp and Abbr elements with no
                        // wrapper per entry. Values persist between entries and only the has-flags
                        // are cleared, so an entry is emitted once all five tags have been seen
                        // again, in any order.
                        Vector typeList = new Vector();
                        int typeId = 0;
                        String typeName = "";
                        boolean typeShown = false;
                        String typeAbbr = "";
                        int typeSelected = SpeedAlert.flagOff;
                        boolean hasId = false;
                        boolean hasName = false;
                        boolean hasSel = false;
                        boolean hasDisp = false;
                        boolean hasAbbr = false;
                        int count = 0;
                        while(this.parser.nextTag() != 3){
                            String childTag;
                            if((childTag = this.parser.getName()).equals("Id")){
                                typeId = Integer.parseInt(this.parser.nextText());
                                hasId = true;
                            }else if(childTag.equals("Name")){
                                typeName = this.parser.nextText();
                                hasName = true;
                            }else if(childTag.equals("Sel")){
                                typeSelected = Integer.parseInt(this.parser.nextText());
                                hasSel = true;
                            }else if(childTag.equals("Disp")){
                                // count counts Disp values equal to flagOn whether or not the
                                // entry is later completed, and it is passed to loadRegions with
                                // the list.
                                if(Integer.parseInt(this.parser.nextText()) == SpeedAlert.flagOn){
                                    typeShown = true;
                                    ++count;
                                }else{
                                    typeShown = false;
                                }

                                hasDisp = true;
                            }else if(childTag.equals("Abbr")){
                                typeAbbr = this.parser.nextText();
                                hasAbbr = true;
                            }else{
                                this.parser.nextText();
                            }

                            // Example: Id 4, Name Fixed, Sel 0, Disp 1 (with flagOn 1) and Abbr F
                            // give Record(4, "Fixed", 0, true, "F") and count 1.
                            if(hasId && hasName && hasSel && hasDisp && hasAbbr){
                                typeList.addElement(new Record(typeId, typeName, typeSelected, typeShown, typeAbbr));
                                hasId = false;
                                hasName = false;
                                hasSel = false;
                                hasDisp = false;
                                hasAbbr = false;
                            }
                        }
                        SpeedAlert.loadRegions(typeList, count);
                    }else if(tagName.equals("Regs")){
                        // recordIdx is the index the next completed region will get in
                        // countryRecords, so a preselected entry records its final position even
                        // though it is added only after both Id and Name are seen.
                        int recordIdx = countryRecords.size();
                        int regionId = 0;
                        String regionName = "";
                        boolean hasId = false;
                        boolean hasName = false;
                        while(this.parser.nextTag() != 3){
                            String childTag;
                            if((childTag = this.parser.getName()).equals("Id")){
                                regionId = Integer.parseInt(this.parser.nextText());
                                hasId = true;
                            }else if(childTag.equals("Name")){
                                // Example: "Bavaria-s" has length 9, so substring(0, 7) gives
                                // "Bavaria" and activeIdx becomes that region's index.
                                int length = (regionName = this.parser.nextText()).length();
                                // a "-s" suffix marks the preselected entry
                                if(regionName.endsWith("-s")){
                                    regionName = regionName.substring(0, length - 2);
                                    // recordIdx counts in countryRecords, which holds regions and
                                    // countries both.
                                    activeIdx = recordIdx;
                                    regionPreselected = true;
                                }

                                hasName = true;
                            }

                            if(hasId && hasName){
                                // Regions use the no-argument Record and set code, label and
                                // region directly; region true marks them as regions in the shared
                                // list.
                                Record region;
                                (region = new Record()).code = regionId;
                                region.label = regionName;
                                region.region = true;
                                countryRecords.addElement(region);
                                hasId = false;
                                hasName = false;
                                ++recordIdx;
                            }
                        }
                        this.parser.require(3, null, tagName);
                    }else if(tagName.equals("Cts")){
                        // Countries are appended after any regions already in countryRecords, so
                        // their indexes continue from the current size.
                        int recordIdx = countryRecords.size();
                        int countryId = 0;
                        String countryName = "";
                        String countryAbbr = "";
                        boolean hasId = false;
                        boolean hasName = false;
                        boolean hasAbbr = false;
                        while(this.parser.nextTag() != 3){
                            String childTag;
                            if((childTag = this.parser.getName()).equals("Id")){
                                countryId = Integer.parseInt(this.parser.nextText());
                                hasId = true;
                            }else if(childTag.equals("Name")){
                                int length = (countryName = this.parser.nextText()).length();
                                if(countryName.endsWith("-s")){
                                    countryName = countryName.substring(0, length - 2);
                                    // A preselected region wins over a preselected country in
                                    // either order: Regs always sets activeIdx, while Cts sets it
                                    // only when no region was marked earlier in this reply.
                                    if(!regionPreselected){
                                        activeIdx = recordIdx;
                                    }
                                }

                                hasName = true;
                            }else if(childTag.equals("Abbr")){
                                countryAbbr = this.parser.nextText();
                                hasAbbr = true;
                            }

                            if(hasId && hasName && hasAbbr){
                                countryRecords.addElement(new Record(countryId, countryName, countryAbbr));
                                hasId = false;
                                hasName = false;
                                hasAbbr = false;
                                ++recordIdx;
                            }
                        }
                    }else{
                        // Any other child is consumed with nextText, so it must be a text-only
                        // element.
                        this.parser.nextText();
                    }

                    this.parser.require(3, null, tagName);
                }

                // If no entry carried the -s suffix, activeIdx stays 0 and the first record is
                // selected.
                this.parser.require(3, null, rootElement);
                SpeedAlert.loadCountries(countryRecords);
                SpeedAlert.setSelectedCountry(activeIdx, true);
                // The saved country id is read from SpeedAlert.selectedCountry after
                // setSelectedCountry. saveLicense stores any install id taken from an IId element
                // above.
                this.alert.locationStore.saveCid(SpeedAlert.selectedCountry);
                this.alert.locationStore.saveLicense(SpeedAlert.licenseCode, SpeedAlert.installId);
                // Success also ends in onLoadError, the callback showError uses for failed type 1
                // requests. Here stillLoading is set beforehand; in showError it is errorState and
                // errorText.
                SpeedAlert.stillLoading = true;
                this.alert.onLoadError();
                return;
            }

            if(rootElement.equals("GetLocDataResp")){
                Vector stations = new Vector();
                int activeCount = 0;
                while(this.parser.nextTag() != 3){
                    this.parser.require(2, null, null);
                    String tagName = this.parser.getName();
                    if(tagName.equals("ResCode")){
                        String resultCode;
                        // 105 is accepted like 100, so a reply with no data still saves and
                        // finishes below. Any other code stops the loop as in GetInitListsResp.
                        if(!(resultCode = this.parser.nextText()).equals(this.okCode) && !resultCode.equals(this.noDataCode)){
                            this.parser.nextTag();
                            break;
                        }
                    }else if(tagName.equals("ComReg")){
                        this.alert.setCommunityRegistered(this.parser.nextText().equals("1"));
                    }else if(tagName.equals("DM")){
                        while(this.parser.nextTag() != 3){
                            String childTag;
                            if((childTag = this.parser.getName()).equals("DMTxt")){
                                // Only DMTxt allocates a fresh three-slot array, so it must come
                                // before DMUrl and DMB inside DM, which write into whatever array
                                // is current.
                                SpeedAlert.resultUrls = new String[3];
                                SpeedAlert.resultUrls[0] = this.parser.nextText();
                                SpeedAlert.noticePending = true;
                            }else if(childTag.equals("DMUrl")){
                                SpeedAlert.resultUrls[1] = this.parser.nextText();
                            }else if(childTag.equals("DMB")){
                                SpeedAlert.resultUrls[2] = this.parser.nextText();
                            }

                            this.parser.require(3, null, childTag);
                        }
                    }else if(tagName.equals("SId")){
                        SpeedAlert.sessionId = this.parser.nextText();
                    }else if(tagName.equals("Ttl")){
                        // Ttl feeds the first argument of setProgress in both endings below;
                        // without it activeCount stays 0.
                        activeCount = Integer.parseInt(this.parser.nextText());
                    }else if(tagName.equals("NStId")){
                        this.nearestStationId = this.parser.nextText();
                    }else if(tagName.equals("NStIdx")){
                        this.nearestStationIdx = this.parser.nextText();
                    }else if(tagName.equals("St")){
                        // Each St becomes a Bounds whose X range holds latitudes and whose Y range
                        // holds longitudes, followed by its Loc entries.
                        Bounds stationRec = new Bounds();
                        while(this.parser.nextTag() != 3){
                            String childTag;
                            if((childTag = this.parser.getName()).equals("StId")){
                                stationRec.name = this.parser.nextText();
                            }else if(childTag.equals("MinLat")){
                                stationRec.minX = Double.parseDouble(this.parser.nextText());
                            }else if(childTag.equals("MaxLat")){
                                stationRec.maxX = Double.parseDouble(this.parser.nextText());
                            }else if(childTag.equals("MinLong")){
                                stationRec.minY = Double.parseDouble(this.parser.nextText());
                            }else if(childTag.equals("MaxLong")){
                                stationRec.maxY = Double.parseDouble(this.parser.nextText());
                            }else if(childTag.equals("Loc")){
                                GeoInfo stationData = new GeoInfo();
                                // Every Loc child is read with nextText before its name is
                                // checked, so each must be text-only; unknown names are consumed
                                // and ignored. A numeric field with bad text throws and leads to
                                // the retry path.
                                while(this.parser.nextTag() != 3){
                                    String tagName1 = this.parser.getName();
                                    String tagValue = this.parser.nextText();
                                    if(tagName1.equals("Id")){
                                        stationData.id = Integer.parseInt(tagValue);
                                    }else if(tagName1.equals("RId")){
                                        Integer.parseInt(tagValue);
                                    }else if(tagName1.equals("CId")){
                                        stationData.countryId = Integer.parseInt(tagValue);
                                    }else if(tagName1.equals("CitPart")){
                                        stationData.district = tagValue;
                                    }else if(tagName1.equals("Street")){
                                        stationData.street = tagValue;
                                    }else if(tagName1.equals("Desc")){
                                        stationData.description = tagValue;
                                    }else if(tagName1.equals("MSpeed")){
                                        stationData.speedLimit = Integer.parseInt(tagValue);
                                    }else if(tagName1.equals("Lat")){
                                        stationData.latitude = Double.parseDouble(tagValue);
                                    }else if(tagName1.equals("Long")){
                                        stationData.longitude = Double.parseDouble(tagValue);
                                    }else if(tagName1.equals("LocTypeId")){
                                        stationData.typeId = Integer.parseInt(tagValue);
                                    }else if(tagName1.equals("DrvDir")){
                                        stationData.direction = Integer.parseInt(tagValue);
                                    }else if(tagName1.equals("DrvDirType")){
                                        stationData.directionType = tagValue;
                                    }
                                }

                                stationRec.addElement(stationData);
                            }

                            this.parser.require(3, null, childTag);
                        }

                        // A St without any Loc is dropped, so stations holds only Bounds with at
                        // least one location.
                        if(stationRec.size() > 0){
                            stations.addElement(stationRec);
                        }
                    }else{
                        // Unknown elements are skipped with a single next(), so only an empty
                        // element reaches the END_TAG check below.
                        this.parser.next();
                    }

                    this.parser.require(3, null, tagName);
                }

                this.parser.require(3, null, rootElement);
                // nearestStationId keeps its value across responses and only an NStId element
                // changes it. Once it is set, every later GetLocDataResp takes this paging branch.
                // An exception here shows the generic error.
                if(!this.nearestStationId.equalsIgnoreCase("-1")){
                    try{
                        // savedCount sums what saveLocations returns over all pages and is
                        // passed back to it as the offset.
                        SpeedAlert.savedCount += this.alert.locationStore.saveLocations(stations, false, SpeedAlert.savedCount);
                        // Example: a Ttl of 500 and pages of 200 give setProgress(500, 200), then
                        // setProgress(500, 400) on the next page.
                        if(this.alert.progressScreen != null){
                            this.alert.progressScreen.setProgress(activeCount, SpeedAlert.savedCount);
                        }

                        this.alert.locationStore.saveLastUpdate(false, false, false, false, this.toggle);
                        // Requests the next page with the stored nearest station id and index and
                        // returns without writing the location index.
                        this.alert.submitSpeedQuery(this.nearestStationId, this.nearestStationIdx, false, false, this.toggle);
                        return;
                    }catch(Exception e){
                        showError("-1", null, requestType);
                        return;
                    }
                }

                // On the final page progress is shown as complete when a nonzero Ttl was given,
                // and then the last stations are saved at offset savedCount.
                if(this.alert.progressScreen != null && activeCount != 0){
                    this.alert.progressScreen.setProgress(activeCount, activeCount);
                }

                SpeedAlert.savedCount += this.alert.locationStore.saveLocations(stations, false, SpeedAlert.savedCount);
                // Only this ending writes the location index and passes true as the first argument
                // of saveLastUpdate; the paging branch passes false there.
                this.alert.locationStore.saveLocationIndex(SpeedAlert.updateList);
                this.alert.locationStore.saveLastUpdate(true, true, false, true, this.toggle);
                // onAlertDismissed gets SpeedAlert.cameraCount here, while the update ending
                // passes its Ttl value.
                this.alert.onAlertDismissed(SpeedAlert.cameraCount);
                return;
            }

            // Unlike the other replies, a non-100 code does not stop this loop; only 113 has an
            // effect, setting reloadRequired.
            if(rootElement.equals("UpdLocDataResp")){
                Vector updates = new Vector();
                // All Loc entries of this reply go into one Bounds named "upd", whose X and Y
                // ranges grow to cover their latitudes and longitudes.
                Bounds updateRec;
                (updateRec = new Bounds()).name = "upd";
                // activeIdx holds the Ttl value and scales all progress values below.
                int activeIdx = 0;
                // Stays "-1" unless an NIdx element replaces it; any other value selects the
                // paging branch below.
                String nextIdx = "-1";
                // set when the server asks for a full reload
                boolean reloadRequired = false;
                boolean firstLocation = true;
                while(this.parser.nextTag() != 3){
                    this.parser.require(2, null, null);
                    String tagName = this.parser.getName();
                    if(tagName.equals("ResCode")){
                        String resultCode;
                        if(!(resultCode = this.parser.nextText()).equals(this.okCode)){
                            if(resultCode.equals(this.reloadCode)){
                                reloadRequired = true;
                            }else{
                                resultCode.equals(this.noDataCode);
                            }
                        }
                    }else if(tagName.equals("ComReg")){
                        this.alert.setCommunityRegistered(this.parser.nextText().equals("1"));
                    }else if(tagName.equals("DM")){
                        while(this.parser.nextTag() != 3){
                            String childTag;
                            if((childTag = this.parser.getName()).equals("DMTxt")){
                                SpeedAlert.resultUrls = new String[3];
                                SpeedAlert.resultUrls[0] = this.parser.nextText();
                                SpeedAlert.noticePending = true;
                            }else if(childTag.equals("DMUrl")){
                                SpeedAlert.resultUrls[1] = this.parser.nextText();
                            }else if(childTag.equals("DMB")){
                                SpeedAlert.resultUrls[2] = this.parser.nextText();
                            }

                            this.parser.require(3, null, childTag);
                        }
                    }else if(tagName.equals("SId")){
                        SpeedAlert.sessionId = this.parser.nextText();
                    }else if(tagName.equals("NIdx")){
                        nextIdx = this.parser.nextText();
                    }else if(tagName.equals("Ttl")){
                        activeIdx = Integer.parseInt(this.parser.nextText());
                    }else if(tagName.equals("Loc")){
                        GeoInfo updateData = new GeoInfo();
                        while(this.parser.nextTag() != 3){
                            String tagName1 = this.parser.getName();
                            String tagValue = this.parser.nextText();
                            if(tagName1.equals("Id")){
                                updateData.id = Integer.parseInt(tagValue);
                            }else if(tagName1.equals("CId")){
                                updateData.countryId = Integer.parseInt(tagValue);
                            }else if(tagName1.equals("CitPart")){
                                updateData.district = tagValue;
                            }else if(tagName1.equals("Street")){
                                updateData.street = tagValue;
                            }else if(tagName1.equals("Desc")){
                                updateData.description = tagValue;
                            }else if(tagName1.equals("MSpeed")){
                                updateData.speedLimit = Integer.parseInt(tagValue);
                            }else if(tagName1.equals("Lat")){
                                updateData.latitude = Double.parseDouble(tagValue);
                                // The else-if pairs rely on min not exceeding max. Example:
                                // latitudes 48.0, 47.5 and 48.3 leave minX at 47.5 and maxX at
                                // 48.3.
                                if(updateRec.minX > updateData.latitude){
                                    updateRec.minX = updateData.latitude;
                                }else if(updateRec.maxX < updateData.latitude){
                                    updateRec.maxX = updateData.latitude;
                                }
                            }else if(tagName1.equals("Long")){
                                updateData.longitude = Double.parseDouble(tagValue);
                                if(updateRec.minY > updateData.longitude){
                                    updateRec.minY = updateData.longitude;
                                }else if(updateRec.maxY < updateData.longitude){
                                    updateRec.maxY = updateData.longitude;
                                }
                            }else if(tagName1.equals("LocTypeId")){
                                updateData.typeId = Integer.parseInt(tagValue);
                            }else if(tagName1.equals("DrvDir")){
                                updateData.direction = Integer.parseInt(tagValue);
                            }else if(tagName1.equals("DrvDirType")){
                                updateData.directionType = tagValue;
                            }
                        }

                        // updates gets updateRec once, the one Bounds that holds all locations of
                        // this response.
                        updateRec.addElement(updateData);
                        // updateRec is added to updates on the first Loc only, and later Locs go
                        // into the same object, so updates holds at most one Bounds.
                        if(firstLocation){
                            updates.addElement(updateRec);
                        }
                        // For the first Loc the range is reset to its exact point, discarding the
                        // comparisons just made against the Bounds' starting values; later Locs
                        // only widen it.
                        if(firstLocation){
                            updateRec.minX = updateData.latitude;
                            updateRec.maxX = updateData.latitude;
                            updateRec.minY = updateData.longitude;
                            updateRec.maxY = updateData.longitude;
                            firstLocation = false;
                        }
                    }

                    this.parser.require(3, null, tagName);
                }

                this.parser.require(3, null, rootElement);
                // Paging is checked before reloadRequired, so a 113 code in a response that also
                // carries NIdx does not trigger a reload. Any exception on this path, including a
                // non-numeric NIdx, shows the generic error.
                if(!nextIdx.equalsIgnoreCase("-1")){
                    try{
                        if(this.alert.progressScreen != null){
                            // Progress runs on a scale of ten per Ttl unit. Example: a Ttl of 4
                            // and NIdx "3" give setProgress(40, 10).
                            this.alert.progressScreen.setProgress(activeIdx * 10, (Integer.parseInt(nextIdx) - 1) * 5);
                        }

                        this.alert.locationStore.saveLocations(updates, true, 0);
                        this.alert.locationStore.saveLastUpdate(false, true, false, false, this.toggle);
                        // After this page is saved with true and offset 0, the next page is
                        // requested by index with "-1" as the station id.
                        this.alert.submitSpeedQuery("-1", nextIdx, true, false, this.toggle);
                        return;
                    }catch(Exception e){
                        showError("-1", null, requestType);
                        return;
                    }
                }

                // A reload leaves this reply's updates unsaved, sets exitFlag and starts a full
                // refresh.
                if(reloadRequired){
                    SpeedAlert.exitFlag = true;
                    this.alert.refreshSpeedData(false, true, false);
                    return;
                }

                // Example: a Ttl of 6 shows 30 of 60 before saving and 60 of 60 after; a missing
                // or zero Ttl skips both updates.
                if(this.alert.progressScreen != null && activeIdx != 0){
                    this.alert.progressScreen.setProgress(activeIdx * 10, activeIdx * 5);
                }

                this.alert.locationStore.saveLocations(updates, true, 0);
                this.alert.locationStore.saveLocationIndex(SpeedAlert.updateList);
                if(this.alert.progressScreen != null && activeIdx != 0){
                    this.alert.progressScreen.setProgress(activeIdx * 10, activeIdx * 10);
                }

                this.alert.locationStore.saveLastUpdate(false, true, false, true, this.toggle);
                // onAlertDismissed receives the Ttl value, or 0 if the reply had none.
                this.alert.onAlertDismissed(activeIdx);
                return;
            }

            // Report replies never go through showError. success is true only if a ResCode equal
            // to 100 appears, and the title and body default to empty strings.
            if(rootElement.equals("RepWarnResp")){
                boolean success = false;
                String messageTitle = "";
                String messageBody = "";
                while(this.parser.nextTag() != 3){
                    this.parser.require(2, null, null);
                    String tagName = this.parser.getName();
                    if(tagName.equals("ResCode")){
                        if(this.parser.nextText().equals(this.okCode)){
                            success = true;
                        }
                    }else if(tagName.equals("MTtl")){
                        messageTitle = this.parser.nextText();
                    }else if(tagName.equals("MBdy")){
                        messageBody = this.parser.nextText();
                    }else if(tagName.equals("ComReg")){
                        this.alert.setCommunityRegistered(this.parser.nextText().equals("1"));
                    }else if(tagName.equals("DM")){
                        while(this.parser.nextTag() != 3){
                            String childTag;
                            if((childTag = this.parser.getName()).equals("DMTxt")){
                                SpeedAlert.resultUrls = new String[3];
                                SpeedAlert.resultUrls[0] = this.parser.nextText();
                                SpeedAlert.noticePending = true;
                            }else if(childTag.equals("DMUrl")){
                                SpeedAlert.resultUrls[1] = this.parser.nextText();
                            }else if(childTag.equals("DMB")){
                                SpeedAlert.resultUrls[2] = this.parser.nextText();
                            }

                            this.parser.require(3, null, childTag);
                        }
                    }
                }

                // showRegistration is called on failure as well, with whatever MTtl and MBdy were
                // sent.
                this.alert.showRegistration(success, messageTitle, messageBody);
                return;
            }

            // A GeneralResp always ends in showError, whatever code it carries, even 100.
            if(rootElement.equals("GeneralResp")){
                String message = null;
                // "-1" stands when no ResCode is present. message stays null without a Message
                // element, which makes showError fall back to the generic text.
                String resultCode = "-1";
                while(this.parser.nextTag() != 3){
                    this.parser.require(2, null, null);
                    if(this.parser.getName().equals("ResCode")){
                        resultCode = this.parser.nextText();
                    }else if(this.parser.getName().equals("Message")){
                        message = this.parser.nextText();
                    }else{
                        this.parser.nextText();
                    }
                }

                // After the root end tag the next event must be END_DOCUMENT, or require throws
                // into the retry path.
                this.parser.next();
                this.parser.require(1, null, null);
                showError(resultCode, message, requestType);
                return;
            }

            // Example: a root named Foo shows the message Unknown server response: 'Foo' with code
            // -1.
            showError("-1", new StringBuffer("Unknown server response: '").append(rootElement).append("'").toString(), requestType);
        }catch(Exception e){
            // A failed parse is retried once with ISO-8859-1. parseEncoding stays as it was for
            // later responses. A second failure of this response goes to the parse error message.
            if(this.firstAttempt){
                // The retry runs the whole parse again, so statics and stored data already written
                // by the failed attempt stay written and may be written twice. firstAttempt is set
                // back to true after the nested call, so the next reply again gets one retry.
                this.firstAttempt = false;
                parseResponse(responseData, requestType, this.fallbackEncoding);
                this.firstAttempt = true;
            }else{
                // Only the second failure builds this message, from the localized prefix and the
                // exception text.
                showError("-1", new StringBuffer(String.valueOf(Strings.parseErrorPrefix[SpeedAlert.langIndex])).append(" XML response parsing, ").append(e.getMessage()).toString(), requestType);
            }
        }
    }

    /**
     * Reports an error or ends a load. requestType 1 with any code other than 114 goes to
     * onLoadError; everything else shows a trial prompt or an alert whose command is chosen below.
     * resultCode may be null only for requestType 1, since the later branches call equals on it.
     */
    private void showError(String resultCode, String message, int requestType){
        String msg = message;
        // A null or empty message becomes the generic error text for SpeedAlert.langIndex.
        if(message == null || message.length() == 0){
            msg = Strings.genericError[SpeedAlert.langIndex];
        }

        // errorState is set on every path, before any branch is taken.
        SpeedAlert.errorState = true;
        if(requestType == 1 && (resultCode == null || !resultCode.equals(this.trialCode))){
            SpeedAlert.errorText = msg;
            this.alert.onLoadError();
        }else{
            String command = null;
            // A plain alert without exit happens only when no load is pending, the code is neither
            // 114 nor 115, and requestType is neither 2 nor 3. requestType 4 then gets finrep and
            // other types get no command. Example: type 4 with code -1 gives finrep, while type 2
            // with code -1 takes the else branch and gives exit.
            if(!SpeedAlert.pendingLoad && !resultCode.equals(this.trialCode) && !resultCode.equals(this.exitCode) && requestType != 2 && requestType != 3){
                if(requestType == 4){
                    command = "finrep";
                }
            }else{
                // Only 115 deletes all stored data before exiting; 114, a pending load, or type 2
                // or 3 exit without deleting.
                if(resultCode.equals(this.exitCode)){
                    this.alert.locationStore.deleteAll();
                }

                // The exit path records the last update with the toggle of the current reply.
                this.alert.locationStore.saveLastUpdate(false, false, false, true, this.toggle);
                command = "exit";
            }

            // The trial prompt replaces the alert only for code 114 under the TRIAL5DAYS license.
            // Code 114 under any other license shows the alert with the exit command.
            if(resultCode.equals(this.trialCode) && SpeedAlert.licenseCode != null && SpeedAlert.licenseCode.equals("TRIAL5DAYS")){
                // Example: with device token abc the prompt is msg, a space, the localized token
                // label, a colon, a space and abc; without a token it is msg followed by a single
                // space.
                String prompt = new StringBuffer(String.valueOf(msg)).append(" ").append(SpeedAlert.deviceToken != null && SpeedAlert.deviceToken.length() > 0 ? new StringBuffer(String.valueOf(Strings.tokenLabel[SpeedAlert.langIndex])).append(": ").append(SpeedAlert.deviceToken).toString() : "").toString();
                this.alert.display.setCurrent(new InputScreen(this.alert, false, Strings.trialTitle[SpeedAlert.langIndex], prompt, Strings.trialButton[SpeedAlert.langIndex]));
            }else{
                // command is null, finrep or exit here, and it is passed to showAlert with the
                // localized error title.
                this.alert.showAlert(msg, Strings.errorTitle[SpeedAlert.langIndex], AlertType.ERROR, false, command, null, null);
            }

        }
    }
}
