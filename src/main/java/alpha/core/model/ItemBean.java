package alpha.core.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bean class for items
 * 
 */

public class ItemBean implements ItemContract {

  public ItemBean() {}

  public ItemBean(final double lat, final double lng) {
    latitude = lat;
    longitude = lng;
  }

  /**
   * Parses data from Json
   * 
   * @param json json formed data
   * @return new item bean from content
   */
  @SneakyThrows
  public static ItemBean fromJson(final String json) {
    ItemBean item = new ItemBean();

    JsonFactory jfactory  = new JsonFactory( );
    JsonParser  jparser   = jfactory.createParser(json);

    parseFields(jparser, item);

    jparser.close();

    return item;
  }

  /**
   * Parses data from Json
   * 
   * @param json json formed data
   * @return new item bean from content
   */
  @SneakyThrows
  public static List<ItemBean> fromJsons(final String json) {
    List<ItemBean> items = new ArrayList<ItemBean>();

    JsonFactory jfactory  = new JsonFactory( );
    JsonParser  jparser   = jfactory.createParser(json);
    jparser.nextToken(); // the opening [

    while (jparser.nextToken() != JsonToken.END_ARRAY) {
      ItemBean item = new ItemBean();
      parseFields(jparser, item);
      items.add(item);
    }
    jparser.close();

    return items;
  }

  /**
   * Filters and sorts quickly incoming list for given distance limits with given lat &lng parameters
   * @param presFactor limit to be presented at any case
   * @param displFactor limit to filter items
   * @param radius distance limit beyond which items are filtered
   * @param list list to be filtered
   * @return a smart filtered list ready to display
   */
  public List<ItemBean> aroundMe(final int presFactor, final double displFactor, final double radius,    
      final List<ItemBean> list) {

    sortQuick(list);

    int size  = list.size();

    ItemBean itemsAry[]  = list.toArray(new ItemBean[size]);

    boolean aboveDisplLim, aboveRadLim, abovePresLim = false;
    int cnt = 0;

    for (int i = 0; i < size; ++i) {
      double d = itemsAry[i].getDistance(latitude, longitude);

      aboveDisplLim = (d > displFactor);
      aboveRadLim   = (d > radius);
      abovePresLim = (i > presFactor);

      // beyond radius or presentation limit
      if (aboveRadLim || abovePresLim) {
        // exit on above display limit
        if (aboveDisplLim) {
          break;
        }
      }

      ++cnt;
    }
    return list.subList(0, cnt);
  }

  /**
   * Function position sanity check
   * 
   * @return true if is possibly a correct position, false otherwise
   */
  public boolean checkPosition() {
    return ((latitude != 0) && (longitude != 0) && (latitude <= 90.0) && (latitude >= -90.0)
        && (longitude <= 180.0) && (longitude >= -180.0));
  }

  /**
   * Compresses position to 4 decimals = 11.1 meters
   */
  public void compressPosition() {
    if (latitude != 0.0) {
      latitude = Math.round(latitude * 10000.0) / 10000.0;
    }
    if (longitude != 0.0) {
      longitude = Math.round(longitude * 10000.0) / 10000.0;
    }
  }

  /**
   * Copies from another bean
   * 
   * @param bean bean to copy from
   */
  public void copy(ItemBean bean) {

    id = bean.id;
    title = bean.title;
    description = bean.description;
    author = bean.author;
    address = bean.address;
    latitude = bean.latitude;
    longitude = bean.longitude;
    created = bean.created;
    modified = bean.modified;
    images = bean.images;
    rating = bean.rating;
    ratingAuthors = bean.ratingAuthors;
    deleted = bean.deleted;
    deleteAuthors = bean.deleteAuthors;
    ratingCount = bean.ratingCount;
    options = bean.options;
  }

  /**
   * Disables an option according to its index number
   * 
   * @param n index number of the corresponding options key
   */
  public void disableOptByIndex(int n) {
    long l = options == null ? 0 : options.longValue();
    options = l & ~(long) (1 << (n - 1));
  }

  /**
   * enables an option according to its index number
   * 
   * @param n index number of the corresponding options key
   */
  public void enableOptByIndex(int n) {
    long l = options == null ? 0 : options.longValue();
    options = l | (1 << (n - 1));
  }

  /**
   * @return the adr
   */
  public String getAdr() {
    return address;
  }
  /**
   * @return the aut
   */
  public String getAut() {
    return author;
  }
  /**
   * @return the cre
   */
  public Long getCre() {
    return created;
  }
  /**
   * @return the del
   */
  public Long getDel() {
    return deleted;
  }

  /**
   * @return the delAut
   */
  public String getDelAut() {
    return deleteAuthors;
  }

  /**
   * @return the des
   */
  public String getDes() {
    return description;
  }

  /**
   * returns the distance between the sender point to the center of current
   * <p>
   * Be aware that it uses a simplified calculation
   * 
   * @param lat latitude of the point
   * @param lng longitude of the point
   * @return distance in meters
   */
  public double getDistance(double lat, double lng) {
    return getDistance(lat, lng, latitude, longitude);
  }

  /**
   * @return string formed id
   */
  public String getId() {
    return id;
  }

  /**
   * @return the imgs
   */
  public String[] getImgs() {
    return images;
  }
  /**
   * @return the lat
   */
  public double getLat() {
    return latitude;
  }

  /**
   * @return the lng
   */
  public double getLng() {
    return longitude;
  }

  /**
   * @return the mod
   */
  public Long getMod() {
    return modified;
  }

  /**
   * 
   * @return number of ratings
   */
  public Long getNbRat() {
    return ratingCount;
  }

  /**
   * 
   * @return option flags
   */
  public Long getOpts() {
    return options;
  }

  /**
   * @return the rat
   */
  public Long getRat() {
    return rating;
  }

  /**
   * @return the ratAut
   */
  public String getRatAut() {
    return ratingAuthors;
  }

  /**
   * @return the tit
   */
  public String getTit() {
    return title;
  }

  /**
   * Checks if a flag of options array is set or not
   * 
   * @param val value related to the wanted flag
   * @return true if flag exists and is set
   */
  public boolean hasOpt(long val) {
    return (options == null ? false : ((val & options.longValue()) != 0L));
  }

  /**
   * Checks if an option is set, indexed counting is used
   * 
   * @param n index number of the corresponding options key
   * @return true if flag exists and is set
   */
  public boolean hasOptByIndex(int n) {
    long opt = 1 << (n - 1);
    return (options == null ? false : ((opt & options.longValue()) != 0L));
  }

  /**
   * Increases the deleted count only if the author of the call wasn't there
   * before
   * 
   * @param auth author of a call
   * @return true if author wasn't in list and count was increased, false - else
   */
  public boolean incDel(final String auth) {
    boolean ret = true;

    // already an vote from same guy ?
    if ((deleteAuthors != null) && ((" " + deleteAuthors + " ").indexOf(" " + auth + " ") != -1)) {
      ret = false;
    } else {
      if (deleted == null) {
        deleted = 0L;
      }
      deleted = deleted + 1L;
      if (deleteAuthors == null) {
        deleteAuthors = "";
      }
      deleteAuthors += " " + auth;
    }
    return ret;
  }

  /**
   * Adds a rating; a repeated vote of the same author replaces the
   * author's earlier rating
   * 
   * @param rat rating
   * @param auth author
   * @return false if no author is given, true otherwise
   */
  public boolean incRat(final long rat, final String auth) {
    boolean ret = true;

    if (auth != null) {

      // cut out ':' sign to preserve separator integrity
      String strippedAuth = auth.replace(":", "");
      // an entry starts the string or follows a space, so one author's name inside another's is no match
      int n = ratingAuthors == null ? -1 : (" " + ratingAuthors).indexOf(" " + strippedAuth + ":");

      // author found ?
      if (n >= 0) {
        int m1 = ratingAuthors.indexOf(":", n) + 1;
        int m2 = ratingAuthors.indexOf(" ", n);
        long oldRat = Long.parseLong(ratingAuthors.substring(m1, m2).trim());
        // remove old rating
        rating = rating - oldRat;
        // add new rating
        rating = rating + rat;

        // replace old value directly in string

        ratingAuthors = ratingAuthors.substring(0, n) + strippedAuth + ":" + rat + ratingAuthors.substring(m2);

      } else {

        // not found -> that's normal procedure

        if (rating == null) {
          rating = 0L;
          ratingCount = 0L;
        }
        rating = rating + rat;
        ratingCount = ratingCount + 1L;

        // split into x:y x = task auth, y = rat
        if (ratingAuthors == null) {
          ratingAuthors = "";
        }
        ratingAuthors += (strippedAuth + ":" + rat + " ");
      }

    } else {
      ret = false;
    }
    return ret;

  }

  /**
   * Sets the id built from the rounded position
   */
  public void makeIdentifier() {

    this.id = makeIdentifier(this.latitude, this.longitude);
  }

  /**
   * @param adr the adr to set
   */
  public void setAdr(String adr) {
    this.address = adr;
  }

  /**
   * @param aut the aut to set
   */
  public void setAut(String aut) {
    this.author = aut;
  }

  /**
   * @param cre the cre to set
   */
  public void setCre(Long cre) {
    this.created = cre;
  }

  /**
   * @param del the del to set
   */
  public void setDel(Long del) {
    this.deleted = del;
  }

  /**
   * @param dA the delAut to set
   */
  public void setDelAut(String dA) {
    this.deleteAuthors = dA;
  }

  /**
   * @param des the des to set
   */
  public void setDes(String des) {
    this.description = des;
  }

  /**
   * @param id the id to set
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @param imgs the imgs to set
   */
  public void setImgs(String[] imgs) {
    this.images = imgs;
  }
  /**
   * @param lat the lat to set
   */
  public void setLat(double lat) {
    this.latitude = lat;
  }

  /**
   * @param lng the lng to set
   */
  public void setLng(double lng) {
    this.longitude = lng;
  }

  /**
   * @param mod the mod to set
   */
  public void setMod(Long mod) {
    this.modified = mod;
  }

  /**
   * 
   * @param nbRat sets nbRat value
   */
  public void setNbRat(final Long nbRat) {
    this.ratingCount = nbRat;
  }

  /**
   * 
   * @param opts sets option value
   */
  public void setOpts(final Long opts) {
    this.options = opts;
  }

  /**
   * @param rat the rat to set
   */
  public void setRat(Long rat) {
    this.rating = rat;
  }

  /**
   * @param ratAut the ratAut to set
   */
  public void setRatAut(String ratAut) {
    this.ratingAuthors = ratAut;
  }

  /**
   * @param tit the tit to set
   */
  public void setTit(String tit) {
    this.title = tit;
  }

  /**
   * Sorts Items
   * 
   * @param list List to sort
   */
  public void sort(final List<ItemBean> list) {

    Comparator<ItemBean> c = new GeoDistanceComparator(latitude, longitude);

    sortWithComparator(list, c);
  }

  /**
   * Sorts Items
   * 
   * @param list List to sort
   */
  public void sortQuick(final List<ItemBean> list) {

    Comparator<ItemBean> c = new PlanarDistanceComparator(latitude, longitude);

    sortWithComparator(list, c);
  }

  /**
   * @return a json string representation of the bean
   */
  public String toJson() {

    StringWriter out = new StringWriter();

    try {
      JsonFactory jsonF = new JsonFactory();
      JsonGenerator jgen = jsonF.createGenerator(out);

      jgen.useDefaultPrettyPrinter();

      writeFields(jgen);

      out.close();

    } catch (Throwable e) {
      throw rethrow(e);
    }
    return out.toString();
  }

  /**
   * Earth radius in meters for the distance calculation
   */
  private static int EARTH_RADIUS_M  = 6371000;

  /**
   * Position
   */
  private double latitude, longitude;

  /**
   * Main fields
   */
  private String
  id,
  title,
  description,
  address,
  author,
  ratingAuthors,
  deleteAuthors
  ;

  /**
   * Multimedia
   */
  private String[] images;

  /**
   * Transient distance, not written to json
   */
  public transient double sortDistance;

  /**
   * Timestamps and flags
   */

  private Long
  created,
  modified,
  rating,
  ratingCount,
  options,
  deleted;

  /**
   * Group functions that help to parse the contents of a Json file
   * 
   * @param jparser parser
   * @param item json repr
   */
  private static void parseFields(JsonParser jparser, ItemBean item) throws IOException {

    // loop until token equal to "}"
    while (jparser.nextToken() != JsonToken.END_OBJECT) {
      String fieldname = jparser.getCurrentName();

      if ("id".equals(fieldname)) {
        // move to next token
        jparser.nextToken();
        item.setId(jparser.getText());
      } else if ("tit".equals(fieldname)) {
        jparser.nextToken();
        item.setTit(jparser.getText());
      } else if ("des".equals(fieldname)) {
        jparser.nextToken();
        item.setDes(jparser.getText());
      } else if ("adr".equals(fieldname)) {
        jparser.nextToken();
        item.setAdr(jparser.getText());
      } else if ("aut".equals(fieldname)) {
        jparser.nextToken();
        item.setAut(jparser.getText());
      } else if ("ratAut".equals(fieldname)) {
        jparser.nextToken();
        item.setRatAut(jparser.getText());
      } else if ("delAut".equals(fieldname)) {
        jparser.nextToken();
        item.setDelAut(jparser.getText());
      } else if ("lat".equals(fieldname)) {
        jparser.nextToken();
        item.setLat(jparser.getDoubleValue());
      } else if ("lng".equals(fieldname)) {
        jparser.nextToken();
        item.setLng(jparser.getDoubleValue());
      } else if ("nbRat".equals(fieldname)) {
        jparser.nextToken();
        item.setNbRat(jparser.getLongValue());
      } else if ("cre".equals(fieldname)) {
        jparser.nextToken();
        item.setCre(jparser.getLongValue());
      } else if ("mod".equals(fieldname)) {
        jparser.nextToken();
        item.setMod(jparser.getLongValue());
      } else if ("opts".equals(fieldname)) {
        jparser.nextToken();
        item.setOpts(jparser.getLongValue());
      } else if ("rat".equals(fieldname)) {
        jparser.nextToken();
        item.setRat(jparser.getLongValue());
      } else if ("del".equals(fieldname)) {
        jparser.nextToken();
        item.setDel(jparser.getLongValue());
      } else if ("imgs".equals(fieldname)) {
        jparser.nextToken();
        List<String> imgs = new ArrayList<String>();
        while (jparser.nextToken() != JsonToken.END_ARRAY) {
          imgs.add(jparser.getText());
        }
        item.setImgs(imgs.toArray(new String[imgs.size()]));
      }

    }
  }

  /**
   * Builds an id from the position rounded to 4 decimals
   * 
   * @return string formed id
   */
  public static String makeIdentifier(final Double lat, final Double lng) {
    String id = null;
    if (lat != 0 && lng != 0) {
      double roundedLat = Math.round(lat * 10000.0) / 10000.0;
      double roundedLng = Math.round(lng * 10000.0) / 10000.0;
      int scaledLat = (int) (float) (roundedLat * 10000.0);
      int scaledLng = (int) (float) (roundedLng * 10000.0);
      id = scaledLat + "|" + scaledLng;
    }
    return id;
  }

  /**
   * returns the distance between the given item and the center of current
   * 
   * @param item item to measure to
   * @return distance in meters
   */
  public double getDistance(ItemBean item) {

    return getDistance(item.getLat(), item.getLng(), latitude, longitude);
  }

  /**
   * returns the distance between the two given points
   * 
   * @param lat1 latitude of point 1
   * @param lng1 longitude of point 1
   * @param lat2 latitude of point 2
   * @param lng2 longitude of point 2
   * @return distance in meters
   */
  public static double getDistance(double lat1, double lng1, double lat2, double lng2) {

    if (lat2 == 0 || lng2 == 0) {
      return Double.MAX_VALUE;
    }

    lat1 = Math.toRadians(lat1);
    lat2 = Math.toRadians(lat2);

    double dlon = Math.toRadians(lng1 - lng2);

    // great circle distance as if earth was a sphere --> very bad
    // approximation at the poles
    return EARTH_RADIUS_M
        * Math.acos(Math.max(-1D, Math.min(1D, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dlon))));
  }

  /**
   * Constructor from an item
   * @param i item to take position, title, address, id and options from
   */
  public ItemBean(final Item i) {
    this.latitude     = i.latitude;
    this.longitude    = i.longitude;

    char[] ca = i.getTitle();
    if (ca != null) {
      this.title      = new String(ca);
    }

    ca = i.getAddress();
    if (ca != null) {
      this.address = new String(ca);
    }

    this.id           = i.itemId;
    this.options      = new Long(i.getOptions());
  }

  /**
   * Writes non-null fields
   * @param jgen generator 
   */
  private void writeFields(JsonGenerator jgen) throws IOException {

    jgen.writeStartObject();

    if (id != null) {
      jgen.writeStringField("id", id);
    }

    if (title != null) {
      jgen.writeStringField("tit", title);
    }

    if (description != null) {
      jgen.writeStringField("des", description);
    }

    if (address != null) {
      jgen.writeStringField("adr", address);
    }

    if (author != null) {
      jgen.writeStringField("aut", author);
    }

    jgen.writeNumberField("lat", latitude);
    jgen.writeNumberField("lng", longitude);

    if (created != null) {
      jgen.writeNumberField("cre", created.longValue());
    }

    if (modified != null) {
      jgen.writeNumberField("mod", modified.longValue());
    }

    if (options != null) {
      jgen.writeNumberField("opts", options.longValue());
    }

    if (rating != null) {
      jgen.writeNumberField("rat", rating.longValue());
    }

    if (ratingCount != null) {
      jgen.writeNumberField("nbRat", ratingCount.longValue());
    }

    if (deleted != null) {
      jgen.writeNumberField("del", deleted.longValue());
    }

    if (ratingAuthors != null) {
      jgen.writeStringField("ratAut", ratingAuthors);
    }

    if (deleteAuthors != null) {
      jgen.writeStringField("delAut", deleteAuthors);
    }

    if (images != null && images.length > 0) {
      jgen.writeArrayFieldStart("imgs");
      for (String string : images) {
        jgen.writeString(string);
      }
      jgen.writeEndArray();
    }

    jgen.writeEndObject();

    jgen.close();

  }

  /**
   * Sorts the list with the given comparator and resets the transient
   * distances afterwards
   * 
   * @param list list to sort
   * @param c comparator
   */
  private void sortWithComparator(final List<ItemBean> list, final Comparator<ItemBean> c) {

    if (latitude != 0 && longitude != 0 && list != null) {

      Collections.sort(list, c);

      // delete all transient distance fields
      ItemBean[] itemsAry = list.toArray(new ItemBean[list.size()]);
      for (ItemBean itemBean : itemsAry) {
        itemBean.sortDistance = 0.0;
      }
    }
  }

  /**
   * Rethrows the given throwable without wrapping it
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Compares items by great circle distance to a reference point
   * 
   */
  private static class GeoDistanceComparator implements Comparator<ItemBean> {

    // comparison points
    private double originLat, originLng;

    /**
     * 
     * @param slat reference lat
     * @param slng reference lng
     */
    public GeoDistanceComparator(final double slat, final double slng) {
      originLat = slat;
      originLng = slng;
    }

    /**
     * precal distance for comparison
     */
    @Override
    public int compare(final ItemBean arg0, final ItemBean arg1) {

      if (arg0.sortDistance == 0.0) {
        arg0.sortDistance = arg0.getDistance(originLat, originLng);
      }
      if (arg1.sortDistance == 0.0) {
        arg1.sortDistance = arg1.getDistance(originLat, originLng);
      }

      if (arg0.sortDistance < arg1.sortDistance) {
        return -1;
      } else if (arg0.sortDistance > arg1.sortDistance) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Compares items by planar coordinate distance to a reference point
   */
  private static class PlanarDistanceComparator implements Comparator<ItemBean> {

    // comparison points
    private double originLat, originLng;

    /**
     * 
     * @param slat reference lat
     * @param slng reference lng
     */
    public PlanarDistanceComparator(final double slat, final double slng) {
      originLat = slat;
      originLng = slng;
    }

    /**
     * precal distance for comparison
     */
    @Override
    public int compare(final ItemBean arg0, final ItemBean arg1) {

      if (arg0.sortDistance == 0.0) {
        double dx = originLat - arg0.latitude, dy = originLng - arg0.longitude;
        //not precise but very fast
        arg0.sortDistance = StrictMath.sqrt(dx*dx+dy*dy);
      }
      if (arg1.sortDistance == 0.0) {
        double dx = originLat - arg1.latitude, dy = originLng - arg1.longitude;
        //not precise but very fast
        arg1.sortDistance = StrictMath.sqrt(dx*dx+dy*dy);
      }

      if (arg0.sortDistance < arg1.sortDistance) {
        return -1;
      } else if (arg0.sortDistance > arg1.sortDistance) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
