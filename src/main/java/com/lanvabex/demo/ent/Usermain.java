/*
 * Holds the logged-in user's profile and third-party login tokens in one process-wide instance,
 * persisted with Java serialization to a private file named by USERMAIN_PREF. getInstance loads
 * that file lazily while no instance is cached. getInstance(ctx, true) creates a blank user when
 * nothing can be loaded, and saveInstance writes the shared instance back. Changes made through
 * the setters and clear stay in memory until saveInstance is called. The rest is plain getters and
 * setters.
 */
package com.lanvabex.demo.ent;

import android.content.Context;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * User 实体，可序列化的对象存在本地用来保存登陆信息等
 *
 */
public class Usermain implements Serializable {
    /**
     * Used as the file name for openFileInput and openFileOutput.
     */
    public static final String USERMAIN_PREF = "com.lanvabex.usermain";
    private int id;
    private String loginhash;
    private String nickname;
    private String info;
    private String photo;
    private int sex;
    private int exp;
    private int nextexp;
    private int score;
    private int level;
    private int fans;
    private int follows;
    private int favs;
    private int comic_num;
    private String bithday;
    private String tmp;
    private String weiboAccessToken;
    private String sinaNickname;
    private String qqNickname;
    private String qqAccessToken;
    private String qqExpiresIn;
    private String qqOpenid;
    private String tqqNickname;
    private Usermain() {
    
    }
    
    /**
     * This is the shared cached copy, which stays null until a load succeeds or getInstance(ctx,
     * true) creates one.
     */
    private static Usermain instance;
    /**
     * Because this field is serialized with the object, writeObject throws an IOException (caught
     * and printed) if a non-null value here is not serializable.
     */
    private OAuthV2 tqqOAuth;
    private long weiboUid;
    private long weiboExpiresIn;
    
    public static Usermain getInstance(Context ctx, boolean newWhenNotExists) {
        Usermain main = getInstance(ctx);
        // The blank user becomes the shared instance, but it is not written to disk until
        // saveInstance runs.
        if (main == null && newWhenNotExists) {
            main = new Usermain();
            instance = main;
        }
        return main;
    }

    public static Usermain getInstance(Context ctx) {
        // The file is read only while nothing is cached, so after one successful load later calls
        // skip the disk. If the file is missing or unreadable, the error is printed, null is
        // returned and the next call tries again.
        if (instance == null) {
            // try-with-resources closes both streams even when readObject throws.
            try (FileInputStream fis = ctx.openFileInput(USERMAIN_PREF);
                    ObjectInputStream ois = new ObjectInputStream(fis)) {
                instance = (Usermain) ois.readObject();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } 
        return instance;
    }
    
    /**
     * Resets only the identity, progress and token fields. Photo, sex, the counts, birthday, the
     * nicknames and the expiry values keep their values.
     */
    public void clear() {
        id = 0;
        loginhash = "";
        nickname = "";
        info = "";
        exp = 0;
        score = 0;
        level = 0;
        weiboUid = 0;
        weiboAccessToken = null;
        qqAccessToken = null;
        
        tqqOAuth = null;
    }
    
    public void saveInstance(Context ctx) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            FileOutputStream fos = ctx.openFileOutput(USERMAIN_PREF, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Writes the static instance, which is the same object getInstance returns.
            oos.writeObject(instance);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
    
    public OAuthV2 getTqqOAuth() {
        return tqqOAuth;
    }

    public void setTqqOAuth(OAuthV2 tqqAuth) {
        this.tqqOAuth = tqqAuth;
    }

    public String getLoginhash() {
        return loginhash;
    }

    public void setLoginhash(String loginhash) {
        this.loginhash = loginhash;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fansNum) {
        fans = fansNum;
    }

    public int getComic_num() {
        return comic_num;
    }

    public void setComic_num(int comic_num) {
        this.comic_num = comic_num;
    }

    public int getFollows() {
        return follows;
    }

    public void setFollows(int follows) {
        this.follows = follows;
    }

    public int getFavs() {
        return favs;
    }

    public void setFavs(int favs) {
        this.favs = favs;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getBirthday() {
        return bithday;
    }

    public void setBirthday(String birthday) {
        this.bithday = birthday;
    }
    
    public int getNextexp() {
        // A value of 0 counts as unset. With nextexp never set, this returns 100; after
        // setNextexp(250), it returns 250.
        if (nextexp == 0) {
            return 100;
        } else {
            return nextexp;
        }
    }

    public void setNextexp(int nextexp) {
        this.nextexp = nextexp;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTmp() {
        return tmp;
    }

    public void setTmp(String tmp) {
        this.tmp = tmp;
    }

    public String getWeiboAccessToken() {
        return weiboAccessToken;
    }

    public void setWeiboAccessToken(String accessToken) {
        this.weiboAccessToken = accessToken;
    }

    public long getWeiboExpiresIn() {
        return weiboExpiresIn;
    }

    public void setWeiboExpiresIn(long expiresIn) {
        this.weiboExpiresIn = expiresIn;
    }

    public long getWeiboUid() {
        return weiboUid;
    }

    public void setWeiboUid(long weiboUid) {
        this.weiboUid = weiboUid;
    }

    public String getTqqNickname() {
        return tqqNickname;
    }

    public void setTqqNickname(String tqqNickname) {
        this.tqqNickname = tqqNickname;
    }

    public String getSinaNickname() {
        return sinaNickname;
    }

    public void setSinaNickname(String sinaName) {
        this.sinaNickname = sinaName;
    }

    public String getQqNickname() {
        return qqNickname;
    }

    public void setQqNickname(String qqNickname) {
        this.qqNickname = qqNickname;
    }

    public String getQqAccessToken() {
        return qqAccessToken;
    }

    public void setQqAccessToken(String accessToken) {
        this.qqAccessToken = accessToken;
    }

    /**
     * Kept as a string, unlike the weibo expiry, which is a long.
     */
    public String getQqExpiresIn() {
        return qqExpiresIn;
    }

    public void setQqExpiresIn(String qqExpiresIn) {
        this.qqExpiresIn = qqExpiresIn;
    }

    public String getQqOpenid() {
        return qqOpenid;
    }

    public void setQqOpenid(String qqOpenid) {
        this.qqOpenid = qqOpenid;
    }


    
}
