/*
 * Holds one named set of noise-reduction parameters: a noise type, two tracking flags, noise
 * floor, noise reduction, residual floor, balance and fifteen per-band noise offsets. Values enter
 * through the constructors, through updateSetting or through one of the two readSetting methods,
 * and leave through the matching writeSetting methods. Both readers keep the same rule: residual
 * tracking only counts while noise tracking is on, and the reduction or the residual floor is
 * derived from the noise floor and the other one. Older stored versions are converted while
 * reading, and sameAs compares a candidate parameter set against this one.
 */
package denoise;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

import selmeria.Controller;
import selmeria.IUserSetting;

public final class UserSetting implements IUserSetting {

	private String mName;
	
	private int mNoiseType;
	private boolean mTrackNoise;
	private boolean mTrackResidual;
	private int mNoiseFloor;
	private int mNoiseReduction;
	private int mResidualFloor;
	private int mBalance;
	/**
	 * Fixed at fifteen bands, and every loop in the class runs over exactly fifteen, so any array
	 * passed in needs at least fifteen entries or the copy throws ArrayIndexOutOfBoundsException.
	 */
	private int mBandNoise[]=new int[15]; 
	
	/**
	 * Leaves every parameter at the Java default (0, false, all bands 0) until updateSetting or a
	 * readSetting call fills it.
	 */
	public UserSetting(String name){
		mName=name;
	}
	
	public UserSetting(String name,int noisetype,boolean tracknoise,boolean trackresidual,int noisefloor,
	int noisereduction,int residualfloor,int balance,int bandnoise[]){
		mName=name;

		updateSetting(noisetype,tracknoise,trackresidual,noisefloor,noisereduction,residualfloor,balance,bandnoise);
	}

	public void dispose(){
		mName=null;
	}	
	
	public void updateSetting(int noisetype,boolean tracknoise,boolean trackresidual,int noisefloor,
	int noisereduction,int residualfloor,int balance,int bandnoise[]){

		mNoiseType=noisetype;
		mTrackNoise=tracknoise;
		mTrackResidual=trackresidual;
		mNoiseFloor=noisefloor;
		mNoiseReduction=noisereduction;
		mResidualFloor=residualfloor;
		mBalance=balance;
		// Copies the values one by one, so later changes to the caller's array do not reach this
		// object.
		for (int i=0;i<15;i++) mBandNoise[i]=bandnoise[i];
	}
	
	public void updateSetting(IUserSetting usersetting){
		// The argument must really be a UserSetting; any other IUserSetting makes the cast throw
		// ClassCastException.
		UserSetting setting=(UserSetting)usersetting;
		mNoiseType=setting.getNoiseType();
		mTrackNoise=setting.getTrackNoise();
		// Residual tracking is kept only while noise tracking is on, the same rule both readers
		// apply.
		if(mTrackNoise){
			mTrackResidual=setting.getTrackResidual();}
		else{
			mTrackResidual=false;
		}
		mNoiseFloor=setting.getNoiseFloor();
		mNoiseReduction=setting.getNoiseReduction();
		mResidualFloor=setting.getResidualFloor();
		mBalance=setting.getBalance();
		for (int i=0;i<15;i++) mBandNoise[i]=setting.getBandNoise(i);
	}	
	
	/**
	 * Compares the noise type, both tracking flags and all fifteen bands; the remaining fields are
	 * compared according to this object's residual-tracking flag, not the argument's.
	 */
	public boolean sameAs(int noisetype,boolean tracknoise,boolean trackresidual,int noisefloor,
	int noisereduction,int residualfloor,int balance,int bandnoise[]){
		boolean result=(mNoiseType==noisetype) && (mTrackNoise==tracknoise)&& (mTrackResidual==trackresidual) &&
		(mBandNoise[0]==bandnoise[0])&&(mBandNoise[1]==bandnoise[1])&&
		(mBandNoise[2]==bandnoise[2])&&(mBandNoise[3]==bandnoise[3])&&
		(mBandNoise[4]==bandnoise[4])&&(mBandNoise[5]==bandnoise[5])&&
		(mBandNoise[6]==bandnoise[6])&&(mBandNoise[7]==bandnoise[7])&&
		(mBandNoise[8]==bandnoise[8])&&(mBandNoise[9]==bandnoise[9])&&
		(mBandNoise[10]==bandnoise[10])&&(mBandNoise[11]==bandnoise[11])&&
		(mBandNoise[12]==bandnoise[12])&&(mBandNoise[13]==bandnoise[13])&&
		(mBandNoise[14]==bandnoise[14]);
		// With residual tracking only the residual floor is compared; otherwise the noise
		// reduction, noise floor and balance are compared.
		if(mTrackResidual){
			result=result&&(mResidualFloor==residualfloor);}
		else{
			result=result&&(mNoiseReduction==noisereduction) && (mNoiseFloor==noisefloor)&& (mBalance==balance);
		}
		return(result);
	}
	
	
    public void readSetting(Preferences prefs,int version)throws Exception{
        // A missing entry falls back to USER_DEFINED, and the stored value is limited to the range
        // WHITE..USER_DEFINED.
        mNoiseType=Controller.limitValue(prefs.getInt("noisetype",DNController.USER_DEFINED),DNController.WHITE,DNController.USER_DEFINED);
        mTrackNoise=prefs.getBoolean("tracknoise",false);
        // Deletes any stored trackprofile entry from this node on every read.
        prefs.remove("trackprofile");
        if(mTrackNoise){
            mTrackResidual=prefs.getBoolean("trackresidual",false);}
        else{
            mTrackResidual=false;
        }
        mNoiseFloor=prefs.getInt("noisefloor",50);
        if(version<24){
            mNoiseFloor=mNoiseFloor+3;  //Raise it by 3 for settings from older versions
        }
        mNoiseFloor=Controller.limitValue(mNoiseFloor,20,80);    

        // The value in use is read, and the other is derived from it: floor 50 with residual floor
        // 38 gives reduction 12, and floor 50 with reduction 12 gives residual floor 38, so the
        // defaults agree with each other.
        if(mTrackResidual){
            mResidualFloor=Controller.limitValue(prefs.getInt("residualfloor",38),20,80);
            mNoiseReduction=Controller.limitValue(mNoiseFloor-mResidualFloor,0,26);}
        else{
            mNoiseReduction=Controller.limitValue(prefs.getInt("noisereduction",12),0,26);
            mResidualFloor=Controller.limitValue(mNoiseFloor-mNoiseReduction,20,80);
        }
        
        if(version>23){
            mBalance=Controller.limitValue(prefs.getInt("balance",0),-24,24);}
        else{   //for version<=23 do a conversion
            // Versions 21 to 23 stored balance offset by 21 in 0..41, so a stored 21 becomes 0 and
            // 30 becomes 9; before version 21 balance was not stored and is 0.
            if(version>20){
                mBalance=Controller.limitValue(prefs.getInt("balance",21)-21,-20,20);}
            else{
                mBalance=0;
            }
        }
        
        for(int i=0;i<15;i++){
            if(version>23){
                mBandNoise[i]=Controller.limitValue(prefs.getInt("bandnoise"+i,0),-24,24);}
            else{
                // Same offset-of-21 conversion as balance for versions up to 23; the default 21
                // therefore also reads as 0.
                mBandNoise[i]=Controller.limitValue(prefs.getInt("bandnoise"+i,21)-21,-20,20);
            }

        }

        // A preset type is kept only if band 5 still equals that preset's band-5 value; otherwise
        // the setting is treated as user defined.
        if((mNoiseType==DNController.VINYL)&&(mBandNoise[5]!=DNController.getBandNoiseVinyl(5)))
            mNoiseType=DNController.USER_DEFINED;
        if((mNoiseType==DNController.SHELLAC)&&(mBandNoise[5]!=DNController.getBandNoiseShellac(5)))
            mNoiseType=DNController.USER_DEFINED;


    }
 
    /**
     * Reads fields in the order writeSetting writes them, but without the leading name string, so
     * the stream must already be positioned past that name.
     */
    public void readSetting(DataInputStream dis,int version)throws IOException{
        mNoiseType=Controller.limitValue(dis.readInt(),DNController.WHITE,DNController.USER_DEFINED);
        if(version<25){//not saved before this version
          mTrackNoise=false;}
        else{
          mTrackNoise=dis.readBoolean();
        }
        // Saved from version 31 on, also when noise tracking is off; it then counts as false.
        mTrackResidual=(version>30)&&dis.readBoolean()&&mTrackNoise;
        
        mNoiseFloor=dis.readInt();
        if(version<24){
            mNoiseFloor=mNoiseFloor+3;  //Raise it by 3 for settings from older versions
        }
        mNoiseFloor=Controller.limitValue(mNoiseFloor,20,80);    

        // Both are stored; as in the preferences reader the one not in use is derived from the other.
        mNoiseReduction=Controller.limitValue(dis.readInt(),0,26);
        mResidualFloor=Controller.limitValue(dis.readInt(),20,80);
        // Like the preferences reader, the value not in use is recomputed; floor 50 with residual
        // floor 40 gives reduction 10.
        if(mTrackResidual){
            mNoiseReduction=Controller.limitValue(mNoiseFloor-mResidualFloor,0,26);}
        else{
            mResidualFloor=Controller.limitValue(mNoiseFloor-mNoiseReduction,20,80);
        }
        
        // For version 20 and below no balance int is read, so the next read starts at the first
        // band.
        if(version>23){
            mBalance=Controller.limitValue(dis.readInt(),-24,24);}
        else{   //for version<=23 do a conversion
            if(version>20){
                mBalance=Controller.limitValue(dis.readInt()-21,-20,20);}
            else{
                mBalance=0;
            }
        }
 
        for(int i=0;i<15;i++){
            if(version>23){
              mBandNoise[i]=Controller.limitValue(dis.readInt(),-24,24);}
            else{
              mBandNoise[i]=Controller.limitValue(dis.readInt()-21,-20,20);
            }
        }
    }

    /**
     * Uses the same keys readSetting reads; both the reduction and the residual floor are stored
     * even though a reader derives one of them.
     */
    public void writeSetting(Preferences prefs)throws Exception{
        prefs.putInt("noisetype",mNoiseType);
        prefs.putBoolean("tracknoise",mTrackNoise);
        prefs.putBoolean("trackresidual",mTrackResidual);
        prefs.putInt("noisefloor",mNoiseFloor);
        prefs.putInt("noisereduction",mNoiseReduction);
        prefs.putInt("residualfloor",mResidualFloor);
        prefs.putInt("balance",mBalance);
        for(int i=0;i<15;i++){
            prefs.putInt("bandnoise"+i,mBandNoise[i]);
        }
    }

    /**
     * Layout: UTF name, int type, two booleans, three ints (floor, reduction, residual floor), int
     * balance, then fifteen band ints.
     */
    public void writeSetting(DataOutputStream dos)throws IOException{
        dos.writeUTF(mName);
        dos.writeInt(mNoiseType);
        dos.writeBoolean(mTrackNoise);
        dos.writeBoolean(mTrackResidual);
        dos.writeInt(mNoiseFloor);
        dos.writeInt(mNoiseReduction);
        dos.writeInt(mResidualFloor);
        dos.writeInt(mBalance);
        for(int i=0;i<15;i++){
            dos.writeInt(mBandNoise[i]);
        }
    }
    
    public String getName(){
    	return mName;
    }

    public int getNoiseType(){
    	return mNoiseType;
    }
    
    public void setNoiseType(int noisetype){
    	mNoiseType=noisetype;
    }    
    
    public boolean getTrackNoise(){
    	return mTrackNoise;
    }
    
    public void setTrackNoise(boolean tracknoise){
    	mTrackNoise=tracknoise;
    }    
    
    public boolean getTrackResidual(){
    	return mTrackResidual;
    }
    
    public void setTrackResidual(boolean trackresidual){
    	mTrackResidual=trackresidual;
    }    
    
    public int getNoiseFloor(){
    	return mNoiseFloor;
    }
    
    public void setNoiseFloor(int noisefloor){
    	mNoiseFloor=noisefloor;
    } 
    
    public int getNoiseReduction(){
    	return mNoiseReduction;
    }
    
    public void setNoiseReduction(int noisereduction){
    	mNoiseReduction=noisereduction;
    }
    
    public int getResidualFloor(){
    	return mResidualFloor;
    }
    
    public void setResidualFloor(int residualfloor){
    	mResidualFloor=residualfloor;
    }    
    
    public int getBalance(){
    	return mBalance;
    }
    
    public void setBalance(int balance){
    	mBalance=balance;
    }
    
    /**
     * Valid band indexes are 0 to 14.
     */
    public int getBandNoise(int band){
    	return mBandNoise[band];
    }    
    
    public void setBandNoise(int band,int noise){
    	mBandNoise[band]=noise;
    }    
    
}
