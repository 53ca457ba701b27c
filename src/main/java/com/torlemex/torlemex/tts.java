/*
 * Wraps Android's TextToSpeech engine for a MainActivity and exchanges text and language names as
 * byte arrays in the platform default charset. The constructor starts the engine, and its
 * asynchronous init callback sets issetup_ and clears iswaiting_. Every operation that talks to
 * the engine first goes through tts_ready, which sleeps the calling thread in one-second steps
 * while initialization is still pending. Language, rate and pitch are cached so that repeated
 * values are not sent to the engine again. shutdown releases the engine and drops the activity,
 * after which the readiness checks fail.
 */
package com.torlemex.torlemex;

import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class tts  {
    private final static String LOGTAG 					= "torlemex tts" ;
	private MainActivity  g_activity_                   = null ;
	private TextToSpeech  tts_							= null ;
	/**
	 * issetup_ becomes true only after onInit reports SUCCESS; iswaiting_ stays true from
	 * construction until onInit runs, and tts_ready waits only while it is set.
	 */
	private boolean       issetup_						= false ;
	private boolean       iswaiting_					= false ;
	/**
	 * Last values sent to the engine; the empty and -1 start values mean nothing has been sent
	 * yet, so the first non-empty language, or rate or pitch other than -1, is always applied.
	 */
	private String        current_lang_					= "" ;
	private float         current_rate_					= -1.0f ;
	private float         current_pitch_				= -1.0f ;
	private float         current_volume_ 				= -1.0f ;
	/**
	 * Counts the one-second waits made by tts_ready since the engine was last found ready.
	 */
	private int           waiting_count_				= 0 ;

	private UtteranceProgressListener tts_progress_listener_ = new UtteranceProgressListener() {
		@Override
		public void	onDone(String utteranceId) {
		}
		@Override
		public void	onError(String utteranceId) {
		}
		@Override
		public void	onError(String utteranceId, int errorCode) {
		}
		@Override
		public void	onStart(String utteranceId) {
		}
		} ;

	/**
	 * The engine calls this, possibly after the constructor has returned; the progress listener is
	 * attached only on success.
	 */
	private TextToSpeech.OnInitListener tts_initlistener_ = new TextToSpeech.OnInitListener(){
		public void onInit(int status) { 
			iswaiting_ = false ;
			if (status == TextToSpeech.SUCCESS) { 
				// Initialization success. 
				issetup_ = true ;
				tts_.setOnUtteranceProgressListener( tts_progress_listener_ ) ;
				} 
			else { 
				// Initialization failed. 
				issetup_ = false ;
				} 
			} };

	/**
	 * iswaiting_ is set before the engine is created, so tts_ready sleeps instead of failing while
	 * onInit is still pending.
	 */
	tts(MainActivity  inactivity) {
		iswaiting_ = true ;
		issetup_ = false ;
		g_activity_ = inactivity ;
		if (tts_ == null) {
			tts_ = new TextToSpeech(g_activity_, tts_initlistener_);
			}
		else {
			tts_.shutdown() ;
			tts_ = null ;
			issetup_ = false ;
			tts_ = new TextToSpeech(g_activity_, tts_initlistener_);
			}
		}
    @Override
    protected void finalize() throws java.lang.Throwable {        
        super.finalize();
		if (tts_ != null) {
			tts_.shutdown();
			}
		tts_ = null ;
		g_activity_ = null ;
		tts_initlistener_ = null ;
		tts_progress_listener_ = null ;
		issetup_ = false ;
		iswaiting_ = false ;
		}

	/**
	 * Releases the engine and drops the activity; afterwards tts_ready, is_setup and is_playing
	 * return false.
	 */
	public void shutdown() {
		if (tts_ != null) {
			tts_.shutdown() ;
			}
		tts_ = null ;
		g_activity_ = null ;
		tts_initlistener_ = null ;
		issetup_ = false ;
		iswaiting_ = false ;
		tts_progress_listener_ = null ;
		}

	// Waits up to a few seconds for the engine to finish initializing
	private boolean tts_ready() {
		boolean retval = true ;
		
		if (tts_ != null && g_activity_ != null) {
			if (issetup_) {
				waiting_count_ = 0 ;
				}
			else if (!issetup_ && !iswaiting_) {
				retval = false ;
				}
			else {
				// Each pass sleeps one second and recurses, and counts 0, 1, 2 and 3 each sleep,
				// so a pending engine gets about four seconds before false is returned. The count
				// stays above 3 until a call finds issetup_ true, so later calls made while init
				// is still pending fail at once.
				if (waiting_count_ > 3)
					retval = false ;
				else {
					waiting_count_++ ;
					// An interrupted sleep leaves retval false.
					retval = false ;	
					try {
					    Thread.sleep(1000);
						retval = tts_ready();
						} 
				    catch(InterruptedException ex) {
				    		}
					}
				}
			}
		else {
			retval = false ;
			}
		return retval ;
		}

	public boolean is_setup() {
		boolean retval = false ;
		
		if (tts_ != null && g_activity_ != null) {
			retval = issetup_ ;
			}
		return retval ;
		}

	public boolean is_playing() {
		boolean retval = false ;
		
		if (tts_ != null && g_activity_ != null) {
			boolean res = tts_ready() ;

			if (res) {
				retval = tts_.isSpeaking() ; 
				}
			}
		return retval ;
		}

	/**
	 * Returns locale names such as en_US joined by |, as default-charset bytes, or an empty array
	 * when the engine is not ready or reports no languages.
	 */
	public byte[] get_languages() {
		String retval = "" ;
		boolean res = tts_ready() ;

		if (!res) {
			return retval.getBytes() ;
			}
		Locale[] lang ;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Set<Locale> tts_lang = tts_.getAvailableLanguages() ;
			if (tts_lang == null) {
				return retval.getBytes() ;
				}
			lang = tts_lang.toArray(new Locale[tts_lang.size()]);
			}
		else {
			// Below API 21 the list holds every locale the runtime knows, not the engine's own
			// languages.
			lang = Locale.getAvailableLocales ();
			}
		int i ;
		for (i = 0 ; i < lang.length ; i++) {
			if (android.os.Build.VERSION.SDK_INT < 21) {
				if (retval.length() == 0) {
					retval = lang[i].toString() ;
					}
				else {
					retval = retval.concat("|").concat(lang[i].toString()) ;
					}
				}
			else {
				if (retval.length() == 0) {
					retval = lang[i].toString() ;
					}
				else {
					retval = retval.concat("|").concat(lang[i].toString()) ;
					}
				}
			}
		return retval.getBytes() ;
	}

	public void set_language(byte[] inlanguage) {
		String language = new String(inlanguage, Charset.defaultCharset()) ;
		
		// A repeat of the current language returns before any wait for the engine.
		if (language.equals(current_lang_)) {
			return ;
			}
		boolean res = tts_ready() ;
		if (res) {
			// Kept only once the engine has it, so a call made before it was ready is not skipped later.
			current_lang_ = language ;
			tts_.setLanguage(to_locale(language)) ;
			}
		return ;	
		}

	// Names come as get_languages gives them: a language code, then country and variant after "_".
	private static Locale to_locale(String name) {
		// The limit of 3 keeps any further underscores in the variant: en_US_POSIX gives language
		// en, country US and variant POSIX, while a bare en leaves both country and variant empty.
		String[] parts = name.split("_", 3) ;
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "") ;
		}

	public boolean is_language_available(byte[] inlanguage) {
		boolean retval = false ;
		String language = new String(inlanguage, Charset.defaultCharset()) ;
		
		boolean res = tts_ready() ;
		if (res) {
			int lang_status = tts_.isLanguageAvailable(to_locale(language)) ;
			// Any other status, such as missing data or an unsupported language, gives false.
			if (lang_status == TextToSpeech.LANG_AVAILABLE || lang_status == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
				lang_status == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE ) {
				retval = true ; 
				}
			}
		return retval ;
		}

	public void set_rate(float rate) {
		boolean res = tts_ready() ;
		if (res) {
			// Only a changed rate reaches the engine.
			if (rate != current_rate_) {
				current_rate_ = rate ;
				tts_.setSpeechRate(rate) ;
				}
			}
		return ;	
		}

	public void set_pitch(float pitch) {
		boolean res = tts_ready() ;
		if (res) {
			if (pitch != current_pitch_) {
				current_pitch_ = pitch ;
				tts_.setPitch(pitch) ;
				}
			}
		return ;	
		}

	// Speaks the text, or writes it to infullfilepath when that is not empty
	public void say_text( byte[] intext, float pitch, float rate, float fvolume, String infullfilepath ) {
		boolean res = tts_ready() ;
		if (res) {
			// Values of -1 or below leave the current pitch and rate unchanged.
			if (pitch > -1.f)
				set_pitch(pitch) ;
			if (rate > -1.f)
				set_rate(rate) ;
			String utext = new String(intext, Charset.defaultCharset()) ;
	
			boolean tts_too_long = true ;
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				// The text must be strictly shorter than the engine's limit, or 4000 characters
				// before API 18; longer text is dropped without any call to the engine.
				if (TextToSpeech.getMaxSpeechInputLength() > utext.length()) {
					tts_too_long = false ;
					}
				}
			else {
				if (utext.length() < 4000) {
					tts_too_long = false ;
					}
				}
			if (tts_too_long) {
				return ;
				}
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				Bundle bparams = new Bundle();
	            // Every utterance uses the same id, and QUEUE_ADD appends it after anything
	            // already queued instead of interrupting it.
	            bparams.putCharSequence(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "sampletext");
				if (fvolume > -1.f)
		                bparams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, fvolume);
				if (infullfilepath.length() > 0) {
					tts_.synthesizeToFile(utext, bparams, new File(infullfilepath), "sampletext");
					}
				else {
					tts_.speak(utext, TextToSpeech.QUEUE_ADD, bparams, "sampletext");
					}
				}
			else {
				// Before API 21 parameters are passed as strings, so the volume is sent as its
				// decimal text.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "sampletext");
				if (fvolume > -1.f)
						params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf( fvolume ) );
				if (infullfilepath.length() > 0) {
					tts_.synthesizeToFile(utext, params, infullfilepath);
					}
				else {
					tts_.speak(utext, TextToSpeech.QUEUE_ADD, params);
					}
				}
			}
		return ;
		}

	/**
	 * Once the engine is ready, stops the current speech and discards queued utterances.
	 */
	public void stop()    {
		boolean res = tts_ready() ;
		if (res) {
			tts_.stop() ;
			}
		return ;
		}
	}
