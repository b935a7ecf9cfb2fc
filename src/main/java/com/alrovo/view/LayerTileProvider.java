/*
 * Serves map tile images for one selectable overlay layer (base maps, weather, forecast and
 * lightning), drawing on two shared size-limited image caches. getTile checks the zoom limit, asks
 * buildUrls for a tile address, fetches it through the cache picked by cacheFor with a
 * layer-specific expiry and alpha, and posts a "layers updated" status text to the UI handler.
 * setLayerType also resets alpha, so a custom alpha must be set after it. The caches are static,
 * created lazily by initCaches and dropped by releaseCaches, and shared by every provider.
 */
package com.alrovo.view;

import android.alpha.core.R;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.TileOverlay;
import com.loopj.android.image.WebImageCache;
import common.util.Analytics;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

public class LayerTileProvider implements TileProvider
{
	/**
	 * Layers with one argument use a format template filled with zoom, x and y; layers with two
	 * use a base path plus a key that buildUrls inserts as a path segment.
	 */
	public enum LayerType
	{
		none,
		bicycle_google("http://mt1.google.com/vt/lyrs=m@121,bike&hl=en&z=%d&x=%d&y=%d"),
		standard_osm("http://a.tile.thunderforest.com/outdoors/%d/%d/%d.png"),
		bicycle_osm("http://a.tile.thunderforest.com/cycle/%d/%d/%d.png"),
		terrain_osm("http://a.tile.thunderforest.com/landscape/%d/%d/%d.png"),
		traffic,
		day_terminator,
		rain("http://tiles.metoceanview.com/sm/tile","rain"),
		snow("http://undefined.tile.openweathermap.org/map/snow/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"),
		clouds("http://undefined.tile.openweathermap.org/map/clouds/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"),
		pressure("http://undefined.tile.openweathermap.org/map/pressure/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"),
		pressure_cntr("http://undefined.tile.openweathermap.org/map/pressure_cntr/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"),
		air_temp("http://tiles.metoceanview.com/sm/tile","tmp"),
		sea_temp("http://tiles.metoceanview.com/sm/tile","sst"),
		air_wind("http://undefined.tile.openweathermap.org/map/air_wind/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID"),
		sea_wind_10meter("http://tiles.metoceanview.com/sm/tile","wind"),
		lightening,
		sea_wave_height("http://tiles.metoceanview.com/sm/tile","hs"),
		sea_peak_wave_period("http://tiles.metoceanview.com/sm/tile","tp"),
        aqicn_aqi("http://tiles.aqicn.org/tiles/usepa-aqi/%d/%d/%d.png","tp");


        private String key;

		private String urlTemplate;

		LayerType(){
			;
		}

		public String getKey()
		{
			return key;
		}

		public String getUrlTemplate()
		{
			return urlTemplate;
		}

		LayerType(String urlTemplate){
			this(urlTemplate,null);
		}

		LayerType(String urlTemplate,String key){
			this.key=key;
			this.urlTemplate=urlTemplate;
		}
	}

	private Logger logger=Logger.getLogger(LayerTileProvider.class.getName());

	private TileOverlay tileOverlay;

	private static volatile WebImageCache layerCache=null;
	private static volatile WebImageCache weatherCache=null;

	private int alpha;

	private LayerType layerType=LayerType.air_temp;

	/**
	 * Opacity value handed to the cache fetch; every layer not listed gets 50.
	 */
	private int defaultAlpha(LayerType layerType){
		switch(layerType){
			case sea_wind_10meter:
			case clouds: {
				return 65;
			}
			case standard_osm:
			case terrain_osm:
			case bicycle_osm:
			case bicycle_google:
			case pressure_cntr:
            case aqicn_aqi:
				return 100;
			case sea_peak_wave_period:
			case sea_temp:
			case sea_wave_height:
				return 0;
			default: {
				return 50;
			}
		}
	}

	private static Handler handler = new Handler();
	private final Context context;
	private final android.widget.TextView statusView;

	private long maxZoom(){
		return maxZoomFor(layerType);
	}

	public TileOverlay getTileOverlay() {
		return tileOverlay;
	}

	/**
	 * Double-checked locking on the volatile fields means the caches are created at most once. If
	 * creation throws, the error is reported and the field stays null, so the next call tries
	 * again.
	 */
	public static void initCaches(Context context){

		if(layerCache==null) synchronized (WebImageCache.class){
			if(layerCache==null){
				try {
					layerCache = new WebImageCache(context, "layer", 15 * 1024 * 1024,false);
				}catch(Throwable t){
					Analytics.reportError(context, t,false);
				}
			}
		}

		if(weatherCache==null) synchronized (WebImageCache.class){
			if(weatherCache==null){
				try {
					weatherCache = new WebImageCache(context, "layer_weather", 5 * 1024 * 1024,false);
				}catch(Throwable t){
					Analytics.reportError(context, t, false);
				}
			}
		}
	}

	/**
	 * Setting the fields to null lets a later cacheFor call, which runs initCaches, build fresh
	 * caches.
	 */
	public static void releaseCaches(Context context){
		if(layerCache!=null) {
			try {
				layerCache.close();
			} catch (Throwable t) {
				Analytics.reportError(context, t,false);
			}
			layerCache = null;
		}

		if(weatherCache!=null) {
			try {
				weatherCache.close();
			} catch (Throwable t) {
				Analytics.reportError(context, t,false);
			}
			weatherCache = null;
		}
	}

	/**
	 * Layers not listed (base maps from the first template, traffic, day_terminator, none and the
	 * sea forecasts) allow zoom 21.
	 */
	public static long maxZoomFor(LayerType layerType) {
		switch (layerType){
			case clouds:
			case pressure_cntr:
            case aqicn_aqi:
			case pressure:
			case snow:
			case rain:
				return 15;
			case bicycle_osm:
			case terrain_osm:
			case standard_osm:
				return 18;
			case lightening: return 20;
		}
        return 21;
	}

	/**
	 * Returns an absolute time in milliseconds. Weather layers expire in 45 or 60 minutes and
	 * lightning in 2 minutes; every other layer keeps tiles for a year.
	 */
	private long expiryTime(){
		switch(layerType){
			case pressure:
			case air_wind:
			case pressure_cntr:
			case clouds:
            case aqicn_aqi: return System.currentTimeMillis()+45*60*1000;
			case air_temp:return System.currentTimeMillis()+45*60*1000;
			case sea_wind_10meter:
			case sea_temp:return System.currentTimeMillis()+60*60*1000;
			case rain:return System.currentTimeMillis()+60*60*1000;
			case snow:return System.currentTimeMillis()+45*60*1000;
			case lightening: return System.currentTimeMillis()+2*60*1000;
			case sea_wave_height:
			case sea_peak_wave_period: return System.currentTimeMillis()+60*60*1000;

			default:
				// The L on the last factor makes the product long. 365*24*60*60 is 31,536,000,
				// which fits in an int, but times 1000 it is 31,536,000,000, which would overflow
				// an int.
				return System.currentTimeMillis()+365*24*60*60*1000L;
		}
	}

	public int getAlpha() {
		return alpha;
	}

	/**
	 * Base-map layers use the 15 MB cache; every other layer shares the 5 MB weather cache.
	 */
	private WebImageCache cacheFor(LayerType layerType){
		initCaches(context);
		switch(layerType){
			case standard_osm:
			case bicycle_osm:
			case bicycle_google:
			case terrain_osm:
				return layerCache;
			case day_terminator:
			case traffic:
			case snow:
			case clouds:
			case pressure:
			case air_wind:
			case pressure_cntr:
			case air_temp:
			case sea_temp:
			case sea_wind_10meter:
			case sea_wave_height:
			case sea_peak_wave_period:
			case rain:
			case lightening:
            case aqicn_aqi:
				return weatherCache;
		}
		return weatherCache;
	}

	public void setTileOverlay(TileOverlay tileOverlay) {
		this.tileOverlay = tileOverlay;
	}

	public LayerTileProvider(final int width, final int height, LayerType layerType,Context context, android.widget.TextView statusView) {
		this.context=context;
		this.statusView=statusView;
		setLayerType(layerType);
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		// NO_TILE tells the map there is no tile here, while a null return means the fetch failed.
		if(zoom>maxZoom()) return TileProvider.NO_TILE;
		Tile tile=null;
		try {
			String[] urls = buildUrls(layerType, x, y, zoom);
			String url = urls[0];
			String anonUrl=urls[1];
			if(url!=null) {
				// The result array carries the image bytes at index 0 and the fetch timestamp as a
				// Long at index 3, which feeds the relative-time status text.
				final Object[] data = cacheFor(layerType).fetch(anonUrl,url, Analytics.clientInfo(context), expiryTime(), alpha, context);
				if (data[0] != null) {
					tile = new Tile(256, 256, (byte[]) data[0]);
					// Tile requests come off the UI thread, so the status view is updated through
					// the handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							statusView.setText(context.getString(R.string.android_core_layers_updated, DateUtils.getRelativeTimeSpanString((Long) data[3], System.currentTimeMillis(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE).toString()));
						}
					});
				}
			}
		}catch (Throwable t){
			// Any failure, including a null cache, is logged and a null tile is returned.
			logger.warning("cannot get tile "+t);
		}
		return tile;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/**
	 * Resets alpha to the layer's default, overriding any earlier setAlpha call.
	 */
	public void setLayerType(LayerType layerType) {
		this.layerType=layerType;
		setAlpha(defaultAlpha(layerType));
	}

	/**
	 * Only the six forecast layers built from base path and key return their enum name; all others
	 * give null.
	 */
	public  String getLayerName(){
		switch(layerType){
			case rain:
			case air_temp:
			case sea_temp:
			case sea_wind_10meter:
			case sea_wave_height:
			case sea_peak_wave_period: return layerType.name();
		}
		return null;
	}

	/**
	 * Gives the smallest zoom limit among the non-null types, or 21 if there are none. For
	 * example, rain and bicycle_osm give min(21,15)=15, then min(15,18)=15.
	 */
	public static long minMaxZoom(LayerType... layerTypes) {
		long max=21;
		for(LayerType layerType:layerTypes){
			if(layerType!=null) max=Math.min(max,maxZoomFor(layerType));
		}
		return max;
	}

	/**
	 * Returns the fetch URL with its host rewritten, and a second URL kept with the original host.
	 * getTile passes the second one to the cache first.
	 */
	protected String[] buildUrls(LayerType layerType,int x,int y, int zoom) {
		String url=null;
		String alt=null;

		switch(layerType){
			case standard_osm:
            case aqicn_aqi:
            case terrain_osm:
			case bicycle_osm:
			case bicycle_google: {
				url = new StringBuilder(layerType.getUrlTemplate()).toString();
				break;
			}
			case lightening:{
				// Above zoom 8 a different address form is used; both are filled with zoom, x and
				// y in that order.
				if(zoom>8){
					url = new StringBuilder("http://www.blitzortung.org/Scripts_php/php_get_tile.php?z=%d&x=%d&y=%d&t=1023").toString();
				}else{
					url = new StringBuilder("http://www.blitzortung.org/Tiles/C/%d/tile_%d_%d.png").toString();
				}
				break;
			}
			case sea_wind_10meter:
			case sea_peak_wave_period:
			case sea_temp:
			case sea_wave_height:
			case air_temp:
			case rain:{
				// The forecast run date is the current UTC day in yyyyMMdd form.
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				String day = String.format(Locale.US, "%1$tY%1$tm%1$td", now);

				int hour = now.get(Calendar.HOUR_OF_DAY);
				// For example, hour 4 gives round(1.33)=1, so 3, written "03". Hour 23 gives
				// round(7.67)=8, so 24, which is capped to 21.
				int forcastHour=Math.min(21, 3*Math.round((float)hour/3f)); // rounded to the nearest 3-hourly forecast of the day
				String suffix=""+forcastHour;
				if(suffix.length()==1) {
					suffix="0"+suffix;
				}

				url=new StringBuilder(layerType.getUrlTemplate())
.append("/").append(day).append("_00z/").append(layerType.getKey())
						.append("/").append(day).append("_").append(suffix).append("z/%d/%d/%d.png")
						.toString();
				// The second URL has no date or run segment.
				alt=new StringBuilder(layerType.getUrlTemplate())
						.append("/").append(layerType.getKey())
						.append("/%d/%d/%d.png")
						.toString();
				// these tiles count rows from the bottom
				y = (int) Math.pow(2, zoom) - y - 1;
				break;
			}
			default:{
				url = new StringBuilder(layerType.getUrlTemplate()).toString();
			}
		}
		// The limit comes from the provider's own layerType rather than the argument. When that
		// limit is exceeded, the URL is null, so getTile fetches nothing.
		url=zoom>maxZoom()?null:String.format(Locale.US, url, zoom, x, y);
		// Layers without a second template reuse the formatted URL.
		alt=alt==null?url:String.format(Locale.US, alt,zoom, x, y);
		// the setting alpha.map.url names the server that serves the tiles (the tile stand-in on 127.0.0.1)
		return new String[]{url==null?null:url.replaceFirst("^https?://[^/]+", System.getProperty("alpha.map.url", "http://127.0.0.1:8766")),alt};
	}
}
