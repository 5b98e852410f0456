/*
 * Holds one user's profile and carries it between Android components through the Parcelable
 * contract. The two full constructors fill the profile and then derive the interest fields from
 * gender through getDefaultInterestFromGender. The static gender helpers reduce free text to 't',
 * 'm' or 'f'. createArrayPhotosFromString turns the photos string into the fotos list, and
 * getIdade derives an age from date_birth through DateUtil. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package fenverio.matchstars.model.gson;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.FacebookUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * User model passed between Android components as a Parcelable. The boxed fields can hold null;
 * getPaid and isFrom_facebook read a null as false, getAge reads it as 0.
 */
public class Usuario implements Parcelable {

    /**
     * Coordinates and distance are kept as text. photos holds space-separated entries for
     * createArrayPhotosFromString. After the gender-based constructors the interested_in_* flags
     * hold "yes" or "no".
     */
    private String id, facebookId, latitude, longitude, date_birth, facebook_key, token, distance, phrase, name, phone, email, password, gender, photos, interested_in, interested_in_man, interested_in_woman, interested_in_trans, hidden, country;
    private Integer age;
    private Boolean paid;

    private Boolean from_facebook;

    private Double stature;

    /**
     * Null until createArrayPhotosFromString, setFotos or the Parcel constructor fills it.
     */
    private ArrayList<Foto> fotos;

    /**
     * Leaves every field null, so getAge returns 0 and getStature returns null until they are set.
     */
    public Usuario() {
    }

    // The second argument is accepted but not stored
    public Usuario (String facebookId, String unused, String name, int age, String gender, String token, String latitude, String longitude, String date_birth, String photos, String phrase, boolean paid, String country, double stature) {
        this.name = name;
        // The Facebook id is stored in id; the facebookId field stays null on this path.
        this.id = facebookId;
        this.age = age;
        this.gender = gender;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date_birth = date_birth;
        // The token argument goes into facebook_key, not into the token field.
        this.facebook_key = token;
        this.photos = photos;
        this.phrase = phrase;
        this.paid = paid;
        this.country = country;
        this.stature = stature;

        // Set default interest to complementar gender:
        if (gender != null) {
            // Example: "m" gives "f", "f" gives "m", "t" gives "t", and any other non-null text
            // gives "f".
            this.interested_in = getDefaultInterestFromGender(gender);
            this.interested_in_trans = "no";
            this.interested_in_man = "no";
            this.interested_in_woman = "no";
            // Only the single-letter codes match here, in any case; a full word such as "male"
            // leaves all three flags "no" while interested_in still becomes "f".
            if ("t".equalsIgnoreCase(gender))
                this.interested_in_trans = "yes";
            else if ("m".equalsIgnoreCase(gender))
                this.interested_in_woman = "yes";
            else if ("f".equalsIgnoreCase(gender))
                this.interested_in_man = "yes";
        }
    }

    /**
     * Stores email and password along with the profile. It leaves age, paid and from_facebook
     * null, so their getters return 0 or false.
     */
    public Usuario(String id, String name, String email, String password, String date_birth, String gender, double stature, String latitude, String longitude) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.date_birth = date_birth;
        this.stature = stature;
        this.latitude = latitude;
        this.longitude = longitude;

        // Set default interest to complementar gender:
        if (gender != null) {
            // Same derivation as the constructor above; a change to one block needs the same
            // change in the other.
            this.interested_in = getDefaultInterestFromGender(gender);
            this.interested_in_trans = "no";
            this.interested_in_man = "no";
            this.interested_in_woman = "no";
            if ("t".equalsIgnoreCase(gender))
                this.interested_in_trans = "yes";
            else if ("m".equalsIgnoreCase(gender))
                this.interested_in_woman = "yes";
            else if ("f".equalsIgnoreCase(gender))
                this.interested_in_man = "yes";
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<Foto> getFotos() {
        return fotos;
    }

    public void setFotos(ArrayList<Foto> fotos) {
        this.fotos = fotos;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDate_birth() {
        return date_birth;
    }

    public void setDate_birth(String date_birth) {
        this.date_birth = date_birth;
    }

    public String getFacebook_key() {
        return facebook_key;
    }

    public void setFacebook_key(String facebook_key) {
        this.facebook_key = facebook_key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age != null ? age : 0;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getInterested_in() {
        return interested_in;
    }

    public void setInterested_in(String interested_in) {
        this.interested_in = interested_in;
    }

    public String getInterested_in_man() {
        return interested_in_man;
    }

    public void setInterested_in_man(String interested_in_man) {
        this.interested_in_man = interested_in_man;
    }

    public String getInterested_in_woman() {
        return interested_in_woman;
    }

    public void setInterested_in_woman(String interested_in_woman) {
        this.interested_in_woman = interested_in_woman;
    }

    public String getInterested_in_trans() {
        return interested_in_trans;
    }

    public void setInterested_in_trans(String interested_in_trans) {
        this.interested_in_trans = interested_in_trans;
    }

    public String getHidden() {
        return hidden;
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }

    public boolean getPaid() {
        return paid != null && paid;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isFrom_facebook() {
        return from_facebook != null && from_facebook;
    }

    public void setFrom_facebook(boolean from_facebook) {
        this.from_facebook = from_facebook;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Example: "Trans" gives "t", "Male" gives "m", "FEMALE" gives "f". The leading-letter test
     * catches any text that starts with t, so "tall" also gives "t".
     */
    public static String getGenderFromString(String gender_string) {
        if (gender_string != null && (gender_string.startsWith("t") || gender_string.startsWith("T")))
            return "t";
        else if ("male".equalsIgnoreCase(gender_string) || "m".equalsIgnoreCase(gender_string))
            return "m";
        else if ("female".equalsIgnoreCase(gender_string) || "f".equalsIgnoreCase(gender_string))
            return "f";
        // Null and any unmatched text end here as "f", the same value the female branch returns.
        return "f";
    }

    /**
     * Returns the default gender of interest: t stays t, male or m gives f, female or f gives m.
     * Null or unrecognised text gives f.
     */
    public static String getDefaultInterestFromGender(String gender) {
        if (gender != null && (gender.startsWith("t") || gender.startsWith("T")))
            return "t";
        else if ("male".equalsIgnoreCase(gender) || "m".equalsIgnoreCase(gender))
            return "f";
        else if ("female".equalsIgnoreCase(gender) || "f".equalsIgnoreCase(gender))
            return "m";
        return "f";
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Each call replaces fotos with a new list. Example: "a.jpg b.jpg" gives two Foto entries.
     */
    public void createArrayPhotosFromString() {
        // Falls back to the Facebook profile picture if the photo list can't be split
        try {
            // split keeps inner empty strings and drops trailing ones, so "a.jpg  b.jpg" with two
            // spaces gives three entries, the middle one empty. A null photos throws here and goes
            // to the catch.
            List<String> items = Arrays.asList(this.photos.split(" "));
            fotos = new ArrayList<Foto>();
            for (int i = 0; i < items.size(); i++) {
                fotos.add(new Foto(items.get(i)));
            }
        } catch (Exception ex) {
            // Assigns a fresh list, so any entries added in the try before the exception are
            // dropped.
            fotos = new ArrayList<>();
            fotos.add(new Foto(FacebookUtil.getProfilePictureURLFromID(id, true)));
        }
    }

    /**
     * Returns the boxed value, which is null after the no-arg constructor; unboxing it into a
     * double would then throw NullPointerException.
     */
    public Double getStature() {
        return stature;
    }

    public void setStature(double stature) {
        this.stature = stature;
    }

    /**
     * Treats the first whitespace-separated token of DateUtil's text as a count of days and
     * divides it by 365. Integer division already truncates, so floor changes nothing, and leap
     * days are ignored. Example: "10000 days" gives 27. date_birth must parse as yyyy-MM-dd and
     * the text must begin with an integer, or Integer.valueOf throws NumberFormatException.
     */
    public int getIdade(Context context){

        String[] timeDiff = DateUtil.getTimeDifference(DateUtil.getDateFromString(date_birth, "yyyy-MM-dd"), context.getApplicationContext()).split("\\s+");
        return (int) Math.floor(Integer.valueOf(timeDiff[0]) / 365);

    }

    /////// PARCELABLE CLASS

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format: the Parcel constructor reads the same fields in
        // exactly this sequence, so adding or moving a field needs the matching change there.
        dest.writeString(this.id);
        dest.writeString(this.facebookId);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.date_birth);
        dest.writeString(this.facebook_key);
        dest.writeString(this.token);
        dest.writeString(this.distance);
        dest.writeString(this.phrase);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.password);
        // writeValue keeps the boxed type and a null, which writeInt could not, and readValue
        // returns it as Integer or null. stature, paid and from_facebook are written the same way.
        dest.writeValue(this.age);
        dest.writeString(this.gender);
        dest.writeValue(this.stature);
        dest.writeString(this.interested_in);
        dest.writeString(this.interested_in_man);
        dest.writeString(this.interested_in_woman);
        dest.writeString(this.interested_in_trans);
        dest.writeString(this.hidden);
        dest.writeString(this.country);
        // Both the list and its source string are written, so both survive. Each Foto must be a
        // value type that writeList accepts.
        dest.writeList(this.fotos);
        dest.writeString(this.photos);
        dest.writeValue(this.paid);
        dest.writeString(this.phone);
        dest.writeValue(this.from_facebook);
    }

    /**
     * A mismatch in order would shift every later value into the wrong field.
     */
    protected Usuario(Parcel in) {
        this.id = in.readString();
        this.facebookId = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.date_birth = in.readString();
        this.facebook_key = in.readString();
        this.token = in.readString();
        this.distance = in.readString();
        this.phrase = in.readString();
        this.name = in.readString();
        this.email = in.readString();
        this.password = in.readString();
        this.age = (Integer) in.readValue(Integer.class.getClassLoader());
        this.gender = in.readString();
        this.stature = (Double) in.readValue(Double.class.getClassLoader());
        this.interested_in = in.readString();
        this.interested_in_man = in.readString();
        this.interested_in_woman = in.readString();
        this.interested_in_trans = in.readString();
        this.hidden = in.readString();
        this.country = in.readString();
        // readList adds into an existing list, so the list is created first; when a null list was
        // written it reads nothing, and fotos comes back empty rather than null.
        this.fotos = new ArrayList<Foto>();
        in.readList(this.fotos, Foto.class.getClassLoader());
        this.photos = in.readString();
        this.paid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.phone = in.readString();
        this.from_facebook = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android uses CREATOR to rebuild Usuario objects and arrays from a Parcel; createFromParcel
     * goes through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Usuario> CREATOR = new Parcelable.Creator<Usuario>() {
        @Override
        public Usuario createFromParcel(Parcel source) {
            return new Usuario(source);
        }

        @Override
        public Usuario[] newArray(int size) {
            return new Usuario[size];
        }
    };
}
