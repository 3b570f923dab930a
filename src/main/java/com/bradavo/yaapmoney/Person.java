/*
 * Holds one contact's data (names, emails, phones, social and Yaap ids, balance, account info) and
 * finds its small and big photos from several sources. Photos are tried in a fixed order: the
 * locally uploaded Yaap image in memory or on disk, then a cached drawable, then a content URI, or
 * for Facebook a cached file or a network fetch. Persons are serializable, but drawables and the
 * target ImageView are transient, so after a restore they are null and are loaded again lazily by
 * the getters. Identity rests on a process-wide counter that readObject keeps above every restored
 * id. The two download methods fetch on a worker thread and post a result code to a Handler, which
 * redraws the ImageView on the calling thread.
 */
package com.bradavo.yaapmoney;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.bradavo.yaapmoney.comm.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Contain person information
 */

public class Person implements Serializable ,Comparable<Person>{
	
	public enum EXTENSION{
		PERSON,
		FOUNDATION_CATEGORY,
		FOUNDATION,
	}

	/**
	 * Selects where getImageBig looks for the big photo: AGENDA reads a content URI and FACEBOOK
	 * uses a cached file or the Graph picture endpoint; VOID and TWITTER have no source there and
	 * only return what is already stored.
	 */
	public enum TYPE{
		VOID,
		AGENDA,
		FACEBOOK,
		TWITTER
	}

	/**
	 * Fixed at 1 so that stored Persons can still be read after compatible field changes; changing
	 * it makes earlier serialized data unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	protected Response.AccInfo myAccInfo;
	protected double myAvailableBalance;
	public Response.AccInfo getAccInfo() {
		return myAccInfo;
	}

	protected String myIdSocialTW;
	public int getIdAgenda() {
		return myIdAgenda;
	}
	public void setIdAgenda(int myIdAgenda) {
		this.myIdAgenda = myIdAgenda;
	}
	/**
	 * Result codes posted by the download threads; the handlers act only on
	 * WHAT_IMAGE_DOWNLOAD_OK, so any other code leaves the view unchanged.
	 */
	protected static final int WHAT_IMAGE_DOWNLOAD_OK = 0;
	protected static final int WHAT_IMAGE_DOWNLOAD_KO = 1;
	protected static final int WHAT_IMAGE_DOWNLOAD_TIMEOUT = 2;
	protected EXTENSION myExtension=EXTENSION.PERSON;

	protected boolean myBlocked=false;
	public String getNickName() {
		return myNickName;
	}
	public void setNickName(String myNickName) {
		this.myNickName = myNickName;
	}
	/**
	 * Keep the number asociated with the email to send notification when no Yaap user
	 */
	protected String myEmailOrPhoneChoosenToSendNoYaap;
	protected String myTypeEmailOrPhoneChoosenToSendNoYaap;
	public String getTypeEmailOrPhoneChoosenToSendNoYaap() {
		return myTypeEmailOrPhoneChoosenToSendNoYaap;
	}
	public void setTypeEmailOrPhoneChoosenToSendNoYaap(String myTypeEmailOrPhoneChoosenToSendNoYaap) {
		this.myTypeEmailOrPhoneChoosenToSendNoYaap = myTypeEmailOrPhoneChoosenToSendNoYaap;
	}
	public String getEmailOrPhoneChoosenToSendNoYaap() {
		return myEmailOrPhoneChoosenToSendNoYaap;
	}
	public void setEmailOrPhoneChoosenToSendNoYaap(String myEmailOrPhoneChoosenToSendNoYaap) {
		this.myEmailOrPhoneChoosenToSendNoYaap = myEmailOrPhoneChoosenToSendNoYaap;
	}
	public Response.Friend[] getSnFriendList() {
		return mySnFriendList;
	}
	protected int myIdAgenda;
	protected String myIdSocialFB;

	protected String myProvince;
	public String getProvince() {
		return myProvince;
	}
	public void setProvince(String aProvince) {
		this.myProvince = aProvince;
	}
	/**
	 * Contain the info to cash.
	 */
	protected String myCashinType="T";
	public String getCashinType() {
		return myCashinType;
	}
	protected String myDNI=null;
	public String getDNI() {
		return myDNI;
	}
	public void setDNI(String aDNI) {
		this.myDNI = aDNI;
	}
	public void setCashinType(String aCashinType) {
		this.myCashinType = aCashinType;
	}
	
	protected String myIdYaap;
	public String getIdYaap() {
		return myIdYaap;
	}
	public void setIdYaap(String aIdYaap) {
		this.myIdYaap = aIdYaap;
	}
	protected Response.Friend[] mySnFriendList;

	protected boolean myTipoRecargaTotal = true; 
	public boolean isTipoRecargaTotal() {
		return myTipoRecargaTotal;
	}
	public void setTipoRecargaTotal(boolean aTipoRecargaTotal) {
		this.myTipoRecargaTotal = aTipoRecargaTotal;
	}
	public void setSnFriendList(Response.Friend[] aSnFriendList){
		mySnFriendList=aSnFriendList;
	}

	public double getAvailableBalance() {
		return myAvailableBalance;
	}
	public void setAvailableBalance(double myAvailableBalance) {
		this.myAvailableBalance = myAvailableBalance;
	}
	public void setAccInfo(Response.AccInfo myAccInfo) {
		this.myAccInfo = myAccInfo;
	}
	protected String myNickName;
	protected String myMiddleName;//apellido materno
	protected Date myImageUpdateDate;
	/**
	 * Both lists start empty but can be replaced wholesale by setEmail and setListPhoneNumber, so
	 * they point at whatever list was last given.
	 */
	protected List<String> myListEmail=new ArrayList<String>();
	protected List<String> myListPhoneNumber = new ArrayList<String>();
	protected String myName;
	protected String myLastName;//apellido paterno
	protected Date myBirthDay;
	protected String myPassword;
	protected String myTokenSocial;
	public String getTokenSocial() {
		return myTokenSocial;
	}
	public void setTokenSocial(String myTokenSocial) {
		this.myTokenSocial = myTokenSocial;
	}
	public String getIdSocialFB() {
		return myIdSocialFB;
	}
	public void setIdSocialFB(String myIdSocial) {
		this.myIdSocialFB = myIdSocial;
	}
	/**
	 * Stored as strings so they survive serialization; they are parsed with Uri.parse and opened
	 * through the app ContentResolver when an image is needed.
	 */
	protected String myUriPhotoSmall;
	protected String myUriPhotoBig;
	/**
	 * Transient: after deserialization these are null and getImageSmall or getImageBig rebuild
	 * them from disk, URI or network.
	 */
	protected transient Drawable myImageSmall;
	protected transient Drawable myImageBig;

	/**
	 * Static, so all Persons in the process share it; nextId and readObject are the only places
	 * that change it.
	 */
	private static int ourId = 0;
	protected int myId;
	protected String myFileImageYaapUploadedSmall;
	protected transient Drawable myImageYaapUploadedSmall;//imagen local small

	protected transient Drawable myImageYaapUploadedBig;//imagen local big
	/**
	 * Date when the user update the yaap image
	 */
	protected Date myDateImageYaap;
	
	/**
	 * Target view for the download handlers; it is replaced on each fillBigFoto or download call,
	 * so only the last view given is updated.
	 */
	protected transient ImageView myImageView=null;
	protected String myURLImageMini;
	/**
	 * Used by downloadTWBigImage as the address of the big picture.
	 */
	protected String myURLImageNormal;
	public String getURLImageMini() {
		return myURLImageMini;
	}
	public void setURLImageMini(String aURLImageMini) {
		this.myURLImageMini = aURLImageMini;
	}
	public String getURLImageNormal() {
		return myURLImageNormal;
	}
	public void setURLImageNormal(String myURLImageNormal) {
		this.myURLImageNormal = myURLImageNormal;
	}
	public String getIdSocialTW() {
		return myIdSocialTW;
	}
	public void setIdSocialTW(String aIdSocialTW) {
		this.myIdSocialTW = aIdSocialTW;
	}
	/**
	 * Pre-increment: the first Person gets 1, the next gets 2, and so on for the life of the
	 * process, above the ids of the Persons restored in it.
	 */
	public static int nextId(){
		return ++ourId;
	}
	
	/**
	 * Deserialization does not run this constructor, so a restored Person keeps its stored myId
	 * and does not take a new one; readObject moves the next ids past it.
	 */
	public Person(){
		myId = nextId();
		if(myExtension == null){
			myExtension=EXTENSION.PERSON;
		}
	}
	/**
	 * defaultReadObject restores the non-transient fields, including myId; raising the counter
	 * afterwards stops nextId from handing out a restored id again. Example: counter at 3,
	 * restored myId 7, counter becomes 7 and the next new Person gets 8.
	 */
	private void readObject(java.io.ObjectInputStream aIn) throws java.io.IOException, ClassNotFoundException {
		aIn.defaultReadObject();
		if(ourId<myId){
			ourId=myId;
		}
	}
	public TYPE getType() {
		return myType;
	}
	public void setType(TYPE myType) {
		this.myType = myType;
	}

	/**
	 * Left null until setType or reset assigns it, so getType can return null and then no image
	 * branch in getImageBig matches.
	 */
	private TYPE myType;
	
	public void clearEmails()
	{
		getListEmail().clear();
	}
	public void clearPhones()
	{
		getListPhoneNumber().clear();
	}
	/**
	 * Returns contact fields to an empty state with type VOID; ids, social ids, account data and
	 * uploaded Yaap images are kept.
	 */
	private void reset()
	{
		myType=TYPE.VOID;
		setName(null);
		setMiddleName(null);
		setLastName(null);
		setBirthDay(null);
		clearEmails();
		clearPhones();
		setPassword(null);
		setImageBig(null);
		setImageSmall(null);
		setProvince(null);
		setUriPhotoBig(null);
		setUriPhotoSmall(null);
	}
	/**
	 * Return the first email account, or null
	 * @return Email account or null
	 */
	public String getEmail()
	{
		String retorno=null;
		// The first email added is treated as the main one; an empty list gives null.
		if(getListEmail().size()>0)
		{
			retorno=getListEmail().get(0);
		}
		return retorno;
	}
	public String getName() {
		return myName;
	}
	/**
	 * Return true if user have defined name. Return false otherwise
	 */	public boolean isSetName()
	{
		// Whitespace-only counts as unset: "  " trims to length 0 and gives false.
		return getName()!=null && getName().trim().length()>0;
	}	public boolean isSetMiddleName()
	{
		return getMiddleName()!=null && getMiddleName().trim().length()>0;
	}
	public boolean isSetLastName()
	{
		return getLastName()!=null && getLastName().trim().length()>0;
	}
	public void setName(String myName) {
		this.myName = myName;
	}
	public String getMiddleName() {
		return myMiddleName;
	}
	public void setMiddleName(String myMiddleName) {
		this.myMiddleName = myMiddleName;
	}
	public String getLastName() {
		return myLastName;
	}
	public void setLastName(String myLastName) {
		this.myLastName = myLastName;
	}
	public Date getBirthDay() {
		return myBirthDay;
	}
	public void setBirthDay(Date myBirthDay) {
		this.myBirthDay = myBirthDay;
	}
	public List<String> getListEmail() {
		return myListEmail;
	}
	/**
	 * Stores the given list itself, so later addEmail and clearEmails calls change the caller's
	 * list.
	 */
	public void setEmail(List<String> aEmail) {
		this.myListEmail = aEmail;
	}

	public void addEmail(String aEmail){
		// Duplicate check uses String.equals, so it is case-sensitive: "A@x" and "a@x" are both
		// kept.
		if(!myListEmail.contains(aEmail)){
			myListEmail.add(aEmail);
		}
	}
	public String getPassword() {
		return myPassword;
	}
	public void setPassword(String myPassword) {
		this.myPassword = myPassword;
	}

	/**
	 * Result order: uploaded Yaap image in memory, else the Yaap small file on disk (decoded and
	 * kept in myImageYaapUploadedSmall), else cached myImageSmall, else the content URI (decoded
	 * and cached in myImageSmall). Returns null when no source yields an image.
	 */
	public Drawable getImageSmall()
	{
		Drawable retorno=null;
		
		if(myImageYaapUploadedSmall!=null)
		{
			retorno=myImageYaapUploadedSmall;
		}else
		{
			// When the Yaap file exists this branch is the only source tried in this call; a
			// failed read is swallowed and the method returns null without falling back to
			// myImageSmall or the URI.
			if(myImageYaapUploadedSmall==null && existImageYaap(myIdYaap))
			{
				String f=MoneyUtils.getInstance().getPhotoPathYaapSmall(myIdYaap);
				try{
					FileInputStream fIn = new FileInputStream(f);
				    if ( fIn!= null ) {
				    	myImageYaapUploadedSmall = new BitmapDrawable(MoneyUtils.getInstance().getContext().getResources(), fIn);
				    	retorno = myImageYaapUploadedSmall;
				    	fIn.close();
				    }
				}catch(Exception ex)
				{
				}
			}else
			{//IF image is cached 
				if(myImageSmall!=null){
					retorno=myImageSmall;
				}else
				{//IF not image but get an ULR
					// The URI is read at most once per successful decode, because the result is
					// cached in myImageSmall and the branch above returns it next time.
					if(myImageSmall==null && getUriPhotoSmall()!=null)
					{
						try
						{
			                Uri urii = Uri.parse(getUriPhotoSmall());

			                InputStream is = MoneyUtils.getInstance().getContext().getContentResolver().openInputStream(urii);
			                if(is!=null)
							{
								Drawable d = Drawable.createFromStream(is, null);
								is.close();
								if(d!=null)
								{
									myImageSmall=d;
									retorno=myImageSmall;
								}
							}
						}catch(Exception ex)
						{
							LogMgr.getInstance().error("Error getting small image",ex);
						}
					}
				}
			}
		}
		return retorno;
	}
	public void setImageSmall(Drawable myImageSmall) {
		this.myImageSmall = myImageSmall;
	}
	public void fillBigFoto(ImageView aImageView)
	{
		myImageView=aImageView;
	}
	public boolean isYaapBigPhotoDownloaded()
	{
		return myImageYaapUploadedBig!=null;
	}
	/**
	 * Only AGENDA gives true; FACEBOOK and every other type, including a null type, give false.
	 */
	public boolean isBigPhotoDownloaded()
	{
		boolean retorno=false;
		if(getType()==TYPE.AGENDA)
		{
			retorno=true;
		}else
		{
			if(getType()==TYPE.FACEBOOK)
			{
				retorno=false;
			}			
		}
		return retorno;
	}
	/**
	 * An uploaded Yaap image always wins and overwrites myImageBig. Otherwise AGENDA decodes the
	 * content URI once and FACEBOOK loads the cached file or downloads it; for other types the
	 * current myImageBig is returned, which may be null.
	 */
	public Drawable getImageBig()
	{
		if(myImageYaapUploadedBig!=null)
		{
			myImageBig=myImageYaapUploadedBig;
		}else
		{
			if(getType()==TYPE.AGENDA)
			{
				if(myImageBig==null && getUriPhotoBig()!=null)
				{
					try
					{
		                Uri urii = Uri.parse(getUriPhotoBig());

		                InputStream is = MoneyUtils.getInstance().getContext().getContentResolver().openInputStream(urii);
						if(is!=null)
						{
							Drawable d = Drawable.createFromStream(is, null);
							is.close();
							if(d!=null)
							{
								myImageBig=d;
							}
						}
					}catch(Exception ex)
					{
						LogMgr.getInstance().error("Error getting small big",ex);
					}
				}
			}else
			{
				if(getType()==TYPE.FACEBOOK)
				{
					if(myImageBig==null)
					{ 
						LogMgr.getInstance().debug("Processing facebook user " + getName());
						// The cache file name is built from the Facebook id, e.g. id "123" gives
						// <filesDir>/fb_123_big.jpg; downloadFBBigImage writes the same path.
						String fileMe = MoneyUtils.getInstance().getContext().getFilesDir().getAbsolutePath()+"/fb_"+getIdSocialFB()+"_big.jpg";
						String url= "https://graph.facebook.com/"+getIdSocialFB()+"/picture";					
						// Asks for a picture up to 9999 by 9999 pixels rather than the default
						// size.
						url += "?width=" + 9999 + "&height=" + 9999;
						File f=new File(fileMe);
						if(!f.exists()){
							LogMgr.getInstance().debug("The file " +fileMe+" doesnt exists.");
							LogMgr.getInstance().debug("Downloading it from " + url);
							try
							{
								// The shared monitor from MoneyUtils serializes decoding and
								// writing of these images with the download threads, so two
								// threads do not write the same file at once. This download runs
								// on the calling thread.
								synchronized (MoneyUtils.getInstance().getMonitorImagesFB()) {
									InputStream is = (InputStream) new URL(url).getContent();
									Drawable foto=Drawable.createFromStream(is, null);					
									is.close();
									if(foto!=null)
									{
										// Goes through setImageBig so that, when this Person is
										// the current user, the HD upload check runs too.
										setImageBig(foto);
										Bitmap bm = MoneyUtils.drawableToBitmap(foto);
										File file = new File(fileMe);
										if(file.exists()){
											file.delete();
										}
										file.createNewFile();
										FileOutputStream fOut = new FileOutputStream(file);
										// Re-encodes the decoded drawable as JPEG at quality 100
										// regardless of the source format.
										bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
										fOut.flush();
										fOut.close();
										LogMgr.getInstance().debug("Saved file to "+fileMe);
									}
								}								
							}catch(Exception ex)
							{
								Log.d("TAG","Error getting image",ex);
							}		                
						}else{
							LogMgr.getInstance().debug("Image file was cached " +fileMe);
							try
							{
								// A cached file is decoded on every call while myImageBig is null,
								// which after deserialization is the first call.
								FileInputStream fIn = new FileInputStream(f);
							    if ( fIn != null ) {
							    	Drawable foto = new BitmapDrawable(MoneyUtils.getInstance().getContext().getResources(), fIn);
									fIn.close();
							    	myImageBig = foto;
							    }
							}catch(Exception ex)
							{
								Log.d("TAG","Error loading image",ex);
							}
						}
					}
				}
			}
		}
		return myImageBig;
	}
	/**
	 * Handler() without a Looper argument binds to the calling thread, so this must be called from
	 * a thread with a Looper, normally the UI thread. The worker always downloads again and
	 * overwrites the cached file, even when one exists.
	 */
	public void downloadFBBigImage(ImageView aImageView)
	{
		this.myImageView = aImageView;
		Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        switch (msg.what) {
		        case WHAT_IMAGE_DOWNLOAD_OK:
		        	if(myImageView!=null)
		        	{
		        		// Runs on the Handler's thread; getImageBig returns the drawable just
		        		// stored by setImageBig, unless an uploaded Yaap image is present, which
		        		// takes precedence.
		        		myImageView.setImageDrawable(getImageBig());
		        		myImageView.invalidate();
		        	}
		        	break;
		        }
		    }
		};
		Thread t = new Thread() {
			public void run() {
				super.run();
				Message message = handler.obtainMessage();
				try {
					String fileMe = MoneyUtils.getInstance().getContext().getFilesDir().getAbsolutePath()+"/fb_"+getIdSocialFB()+"_big.jpg";
					String url= "https://graph.facebook.com/"+getIdSocialFB()+"/picture";					
					url += "?width=" + 9999 + "&height=" + 9999;						
					// The network read happens outside the lock; only decoding and the file write
					// are serialized.
					InputStream is = (InputStream) new URL(url).getContent();
					synchronized (MoneyUtils.getInstance().getMonitorImagesFB()) {
						Drawable foto = Drawable.createFromStream(is, null);					
						is.close();
						if(foto!=null)
						{
							setImageBig(foto);
							Bitmap bm = MoneyUtils.drawableToBitmap(foto);
							File file = new File(fileMe);
							if(file.exists()){
								file.delete();
							}
							file.createNewFile();
							FileOutputStream fOut = new FileOutputStream(file);
							bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							fOut.close();
							LogMgr.getInstance().debug("Saved file to "+fileMe);
							message.what = WHAT_IMAGE_DOWNLOAD_OK;
						}else{
							message.what = WHAT_IMAGE_DOWNLOAD_KO;
						}
					}
				} catch (Exception ex) {
					Log.d("TAG", "Error getting image", ex);
					message.what = WHAT_IMAGE_DOWNLOAD_KO;
				}finally{
					// In finally, so the handler receives a message on success, decode failure or
					// exception alike.
					handler.sendMessage(message);
				}
			}
		};
		t.start();					
	}
	/**
	 * Unlike the Facebook variant, this skips the network when getImageBig already has an image
	 * and never writes the result to disk. A null or malformed getURLImageNormal makes new URL
	 * throw, which is caught and reported as KO.
	 */
	public void downloadTWBigImage(ImageView aImageView)
	{
		this.myImageView = aImageView;
		Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        switch (msg.what) {
		        case WHAT_IMAGE_DOWNLOAD_OK:
		        	if(myImageView!=null)
		        	{
		        		myImageView.setImageDrawable(getImageBig());
		        		myImageView.invalidate();
		        	}
		        	break;
		        }
		    }
		};
		Thread t = new Thread() {
			public void run() {
				super.run();
				Message message = handler.obtainMessage();
				try {
					if(getImageBig() == null){
						String url = getURLImageNormal();					
						InputStream is = (InputStream) new URL(url).getContent();
						synchronized (MoneyUtils.getInstance().getMonitorImagesFB()) {
							Drawable foto = Drawable.createFromStream(is, null);					
							is.close();
							if(foto!=null)
							{
								setImageBig(foto);
								message.what = WHAT_IMAGE_DOWNLOAD_OK;
							}else{
								message.what = WHAT_IMAGE_DOWNLOAD_KO;
							}
						}	
					}else{
						message.what = WHAT_IMAGE_DOWNLOAD_OK;
					}
					
				} catch (Exception ex) {
					Log.d("TAG", "Error getting image", ex);
					message.what = WHAT_IMAGE_DOWNLOAD_KO;
				}finally{
					handler.sendMessage(message);
				}
			}
		};
		t.start();					
	}
	/**
	 * A null argument is ignored and the previous image is kept. When this Person is the current
	 * user and the user info has no HD image URL, the image is scaled to the photo_hd_height
	 * resource in both dimensions and uploaded.
	 */
	public void setImageBig(Drawable myImageBig) {
		if(myImageBig!=null)
		{
			this.myImageBig = myImageBig;
			if(myImageBig!=null)
			{//Check to update the HD photo
				if(!MoneyUtils.filledString(MoneyUtils.getInstance().getUserInfo().getURLImageHD()) &&
						MoneyUtils.getInstance().isMe(this))
				{//Try to update my HD image because is null
					int pixeles = MoneyUtils.getInstance().getContext().getResources().getInteger(R.integer.photo_hd_height);
					MoneyUtils.getInstance().getCommMgr().uploadPhoto(MoneyUtils.drawableToByteArray(myImageBig, pixeles, pixeles), "uploadedFile", "a.png", null, 0, null,null);
				}
			}
		}
	}
	private int getId() {
		return myId;
	}
	private void setId(int myId) {
		this.myId = myId;
	}
	public List<String> getListPhoneNumber() {
		return myListPhoneNumber;
	}
	public void setListPhoneNumber(List<String> aPhoneNumber) {
		this.myListPhoneNumber = aPhoneNumber;
	}
	public void addPhoneNumber(String aPhone) {
		if(!myListPhoneNumber.contains(aPhone))
		{
			myListPhoneNumber.add(aPhone);				
		}
	}
	@Override
	public boolean equals(Object o){
		// Equality and hashCode use only myId, so two Persons with identical data built separately
		// differ, while a deserialized copy equals its original because myId is restored.
		return o instanceof Person && getId()==((Person)o).getId();
	}
	@Override
	public int hashCode(){
		return getId();
	}
	@Override
	public String toString()
	{
		StringBuffer retorno=new StringBuffer();
		retorno.append("[ID:"+getId()+"\n");
		retorno.append("  ID Yaap:"+getIdYaap()+"\n");
		retorno.append("  ID Social:"+getIdSocialFB()+"\n");
		retorno.append("  Type:"+getType()+"\n");
		retorno.append("  Birthday:"+getBirthDay()+"\n");
		retorno.append("  Province:"+getProvince()+"\n");
		retorno.append("  Name:"+getName()+"\n");
		retorno.append("  Middle Name:"+getMiddleName()+"\n");
		retorno.append("  Last Name:"+getLastName()+"\n");
		// Shows "****" when a password is set and "null" otherwise, so the password itself never
		// appears in the text.
		retorno.append("  Password:"+(getPassword()==null?null:"****")+"\n");
		retorno.append("  Photo Small:"+getUriPhotoSmall()+"\n");
		retorno.append("  Photo Big:"+getUriPhotoBig()+"\n");
		for (String email:getListEmail()) {
			retorno.append("  EMail:"+email+"\n");
		}
		for (String phone:getListPhoneNumber()) {
			retorno.append("  Phone:"+phone+"\n");
		}
		
		return retorno.toString();
	}

	public String getUriPhotoSmall() {
		return myUriPhotoSmall;
	}
	public void setUriPhotoSmall(String myUriPhoto) {
		this.myUriPhotoSmall = myUriPhoto;
	}
	public void setUriPhotoBig(String myUriPhoto) {
		this.myUriPhotoBig = myUriPhoto;
	}
	public String getUriPhotoBig() {
		return myUriPhotoBig;
	}
	/**
	 * Case-insensitive name order; for example, "ana" against "Bob" is negative. Unnamed persons
	 * come after the named ones and compare equal to each other.
	 */
	@Override
	public int compareTo(Person another) {
		int retorno=0;
		if(getName()!=null && another.getName()!=null)
		{
			// toLowerCase uses the default locale, so the order of some letters can depend on the
			// device language.
			retorno=getName().toLowerCase().compareTo(another.getName().toLowerCase());
		}else if(getName()!=null || another.getName()!=null)
		{
			retorno=getName()!=null?-1:1;
		}
		return retorno;
	}

	/**
	 * Return the small image of the user or null if not still downloaded
	 * @return Image or null if image was not downloaded.
	 */
	public Drawable getImageYaapUploadedSmall() {
		return myImageYaapUploadedSmall;
	}
	/**
	 * Return the big image of the user or null if not still downloaded
	 * @return Image or null if image was not downloaded.
	 */
	public Drawable getImageYaapUploadedBig() {
		return myImageYaapUploadedBig;
	}
	
	public boolean existImageMeYaap()
	{
		// The path comes from MoneyUtils and does not depend on this Person's ids, so it gives the
		// same answer for every Person.
		String pathFile=MoneyUtils.getInstance().getPhotoPathMeYaap();
		File f = new File(pathFile);
		return f.exists();
	}
	public boolean existImageYaap(String aIdYaap)
	{
		boolean retorno=false;
		// Gives false without touching the disk when MoneyUtils.filledString rejects the id.
		if(MoneyUtils.filledString(aIdYaap))
		{
			String pathFile=MoneyUtils.getInstance().getPhotoPathYaapSmall(aIdYaap);
			File f = new File(pathFile);
			retorno=f.exists();
		}
		return retorno;
	}
	/**
	 * Set the small image and save it to disk.
	 * @param aImageYaapUploadedSmall Image to save.
	 */
	public void setImageYaapUploadedSmall(Drawable aImageYaapUploadedSmall,boolean aOverwrite) {
		// A null image only clears the field; any file already on disk stays. A non-null image is
		// first mirrored to the Person that MoneyUtils returns for the same Yaap id, and the
		// recursion stops once that lookup returns the Person being set.
		this.myImageYaapUploadedSmall = aImageYaapUploadedSmall;
		if(myImageYaapUploadedSmall!=null)
		{//Save to the disk
			Person p=MoneyUtils.getInstance().getYaapUser(myIdYaap);
			if(p!=null && p!=this)
			{
				p.setImageYaapUploadedSmall(aImageYaapUploadedSmall,aOverwrite);
			}
			
			String fileYaap=MoneyUtils.getInstance().getPhotoPathYaapSmall(myIdYaap);
			Bitmap bm = MoneyUtils.drawableToBitmap(aImageYaapUploadedSmall);
			File file = new File(fileYaap);
			
			// With aOverwrite false an existing file is kept, so the mirrored call and this one
			// write it at most once; with true both calls rewrite it. Write failures are
			// swallowed.
			if(!file.exists() || aOverwrite)
			{
				if(file.exists())
				{
					file.delete();
				}
				try
				{
					file.createNewFile();
					FileOutputStream fOut = new FileOutputStream(file);
				    bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				    fOut.flush();
				    fOut.close();				    	
				}catch(Exception ex)
				{
				}
			}
		}
	}
	/**
	 * Set the big image and save it to disk.
	 * @param aImageYaapUploadedBig Image to save.
	 */
	public void setImageYaapUploadedBig(Drawable aImageYaapUploadedBig,boolean aOverwrite) {
		// Same flow as setImageYaapUploadedSmall but with the big path: null clears memory only,
		// non-null is mirrored to the Person found for this Yaap id and then written as JPEG
		// quality 100.
		this.myImageYaapUploadedBig = aImageYaapUploadedBig;
		if(myImageYaapUploadedBig!=null)
		{//Save to the disk
			Person p=MoneyUtils.getInstance().getYaapUser(myIdYaap);
			if(p!=null && p!=this)
			{
				p.setImageYaapUploadedBig(aImageYaapUploadedBig,aOverwrite);
			}
			
			String fileYaap=MoneyUtils.getInstance().getPhotoPathYaapBig(myIdYaap);
			Bitmap bm = MoneyUtils.drawableToBitmap(aImageYaapUploadedBig);
			File file = new File(fileYaap);
			
			if(!file.exists() || aOverwrite)
			{
				if(file.exists())
				{
					file.delete();
				}
				try
				{
					file.createNewFile();
					FileOutputStream fOut = new FileOutputStream(file);
				    bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				    fOut.flush();
				    fOut.close();				    	
				}catch(Exception ex)
				{
				}
			}
		}
	}
	public Date getDateImageYaap() {
		return myDateImageYaap;
	}
	public void setDateImageYaap(Date myDateImageYaap) {
		this.myDateImageYaap = myDateImageYaap;
	}
	public Person.EXTENSION getExtension() {
		return myExtension;
	}
	public void setExtension(EXTENSION myExtension) {
		this.myExtension = myExtension;
	}
	///////////////////////////////////////Blocked
	public boolean isBlocked() {
		return myBlocked;
	}
	public void setBlocked(boolean myBlocked) {
		this.myBlocked = myBlocked;
	}
	//////////////////////////////////////////////////

	public Date getImageUpdateDate() {
		return myImageUpdateDate;
	}
	public void setImageUpdateDate(Date myImageUpdateDate) {
		this.myImageUpdateDate = myImageUpdateDate;
	}
	public boolean isYaap()
	{
		// True only when MoneyUtils.filledString accepts the Yaap id; any Person with an id
		// counts, whatever its type.
		return MoneyUtils.filledString(getIdYaap());
	}
	/**
	 * Return true if have YaapImage or return false otherwise. If is not yaap user return false
	 */
	public boolean existYaapImageSmall()
	{
		// Checks only the file on disk, not the in-memory drawable, so it stays true after the
		// field is cleared and is false before the first save.
		boolean retorno=false;
		if(MoneyUtils.filledString(getIdYaap()))
		{//Is Yaap user
			String path=MoneyUtils.getInstance().getPhotoPathYaapSmall(getIdYaap());
			File file = new File(path);
			retorno=file.exists();
		}
		return retorno;
	}
	public boolean existYaapImageBig()
	{
		boolean retorno=false;
		if(MoneyUtils.filledString(getIdYaap()))
		{//Is Yaap user
			String path=MoneyUtils.getInstance().getPhotoPathYaapBig(getIdYaap());
			File file = new File(path);
			retorno=file.exists();
		}
		return retorno;
	}

}
