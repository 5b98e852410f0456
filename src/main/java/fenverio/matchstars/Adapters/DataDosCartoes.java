/*
 * Holds one candidate's profile data for a card: name, age, id, distance text, score, photos,
 * texts, country and an optional stature. The constructor picks the active photo, falling back to
 * a profile picture URL built from the id when no photos are given. updateValues lets the card
 * adapter refresh only the distance, score and country of a card already shown. Because the class
 * is Serializable, every non-transient field, the calculator included, must be serializable at run
 * time for the object to be written.
 */
package fenverio.matchstars.Adapters;

import fenverio.matchstars.Uteis.FacebookUtil;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.model.relations.DateRelationCalculator;

import java.io.Serializable;
import java.util.ArrayList;

public class DataDosCartoes implements Serializable {
    DateRelationCalculator calc;
    private String name; // nome do par
    private int age; // idade do par
    private String id; // id do par
    private String distance; // distancia do par
    private float score;
    private String date;
    private ArrayList<Foto> fotos;
    private String dizeres;
    private String phrase;
    private String fotoAtiva;
    private String country;
    /**
     * Boxed so that null can mean unknown, in which case the card adapter clears the stature text.
     */
    private Double stature;

    public DataDosCartoes(String name, int age, String id, String distance, String date, float score, ArrayList<Foto> fotos, String dizeres, String phrase, DateRelationCalculator calc, String country, Double stature){
        this.name = name;
        this.age = age;
        this.id = id;
        this.distance = distance;
        this.score = score;
        this.date = date;
        this.fotos = fotos;
        this.dizeres = dizeres;
        this.phrase = phrase;
        this.calc = calc;
        this.country = country;
        this.stature = stature;
        // With an empty list, the fallback photo is appended to the caller's list itself, so that
        // list gains one entry and must allow add.
        if(this.fotos.size() <= 0){
            this.fotoAtiva = FacebookUtil.getProfilePictureURLFromID(this.id, true);
            this.fotos.add(new Foto(this.fotoAtiva));
        }else{
            // Otherwise the first photo becomes the active one.
            this.fotoAtiva = fotos.get(0).getUrl();
        }
    }

    /**
     * Only these three fields change; the id, name, age and photos stay as first received.
     */
    public void updateValues(DataDosCartoes newData){
        this.distance = newData.distance;
        this.score = newData.score;
        this.country = newData.country;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getDizeres() {
        return dizeres;
    }

    public void setDizeres(String dizeres) {
        this.dizeres = dizeres;
    }

    public ArrayList<Foto> getFotos() {
        return fotos;
    }

    public void setFotos(ArrayList<Foto> fotos) {
        this.fotos = fotos;
    }

    public String getFotoAtiva() {
        return this.fotoAtiva;
    }

    public void setFotoAtiva(String fotoAtiva) {
        this.fotoAtiva = fotoAtiva;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDistance() {
        return distance;
    }


    public String getDate() {
        return date;
    }
    public float getScore(){
        return score;
    }

    public DateRelationCalculator getCalc(){
        return this.calc;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getStature() {
        return stature;
    }

    public void setStature(Double stature) {
        this.stature = stature;
    }
}
