/*
 * Holds twenty int values, four per element (left, top, width, height), for the image, name,
 * distance, country and phrase entries, and moves them as one Serializable object. Two
 * constructors fill either the first sixteen or all twenty values. Each value has a plain getter
 * and setter with no checks, so callers decide what the numbers mean and keep them consistent.
 */
package fenverio.matchstars.model;

import java.io.Serializable;

/**
 * Serializable lets an instance pass through Java serialization, for example as an Android Bundle
 * or Intent extra; the receiver gets a separate object, so later setter calls on one side do not
 * reach the other.
 */
public class BundleForAnimation implements Serializable {

    /**
     * Each group of four fields is left, top, width and height for one element; nothing forces
     * widths or heights to be non-negative.
     */
    private int imageLeft;
    private int imageTop;
    private int imageWidth;
    private int imageHeight;

    private int nameLeft;
    private int nameTop;
    private int nameWidth;
    private int nameHeight;

    private int distanceLeft;
    private int distanceTop;
    private int distanceWidth;
    private int distanceHeight;

    private int countryLeft;
    private int countryTop;
    private int countryWidth;
    private int countryHeight;

    /**
     * The phrase group is set only by the twenty-argument constructor or its setters; otherwise it
     * keeps the int default of 0.
     */
    private int phraseLeft;
    private int phraseTop;
    private int phraseWidth;
    private int phraseHeight;

    /**
     * Takes image, name, distance and country groups in that order, each as left, top, width,
     * height; passing 10, 20, 100, 50 first gives an image at left 10, top 20, 100 wide and 50
     * tall, with every phrase value 0.
     */
    public BundleForAnimation(int imageLeft, int imageTop, int imageWidth, int imageHeight, int nameLeft, int nameTop, int nameWidth, int nameHeight, int distanceLeft, int distanceTop, int distanceWidth, int distanceHeight, int countryLeft, int countryTop, int countryWidth, int countryHeight) {
        this.imageLeft = imageLeft;
        this.imageTop = imageTop;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.nameLeft = nameLeft;
        this.nameTop = nameTop;
        this.nameWidth = nameWidth;
        this.nameHeight = nameHeight;
        this.distanceLeft = distanceLeft;
        this.distanceTop = distanceTop;
        this.distanceWidth = distanceWidth;
        this.distanceHeight = distanceHeight;
        this.countryLeft = countryLeft;
        this.countryTop = countryTop;
        this.countryWidth = countryWidth;
        this.countryHeight = countryHeight;
    }

    /**
     * Same order as the sixteen-argument form, with the four phrase values appended last; since
     * every parameter is an int, swapping two arguments still compiles.
     */
    public BundleForAnimation(int imageLeft, int imageTop, int imageWidth, int imageHeight,
                              int nameLeft, int nameTop, int nameWidth, int nameHeight,
                              int distanceLeft, int distanceTop, int distanceWidth, int distanceHeight,
                              int countryLeft, int countryTop, int countryWidth, int countryHeight,
                              int phraseLeft, int phraseTop, int phraseWidth, int phraseHeight) {
        this.imageLeft = imageLeft;
        this.imageTop = imageTop;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.nameLeft = nameLeft;
        this.nameTop = nameTop;
        this.nameWidth = nameWidth;
        this.nameHeight = nameHeight;
        this.distanceLeft = distanceLeft;
        this.distanceTop = distanceTop;
        this.distanceWidth = distanceWidth;
        this.distanceHeight = distanceHeight;
        this.countryLeft = countryLeft;
        this.countryTop = countryTop;
        this.countryWidth = countryWidth;
        this.countryHeight = countryHeight;
        this.phraseLeft = phraseLeft;
        this.phraseTop = phraseTop;
        this.phraseWidth = phraseWidth;
        this.phraseHeight = phraseHeight;
    }

    /**
     * Accessors read and write the fields directly, so a setter changes this one object for
     * everything holding a reference to it.
     */
    public int getImageLeft() {
        return imageLeft;
    }

    public void setImageLeft(int imageLeft) {
        this.imageLeft = imageLeft;
    }

    public int getImageTop() {
        return imageTop;
    }

    public void setImageTop(int imageTop) {
        this.imageTop = imageTop;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getNameLeft() {
        return nameLeft;
    }

    public void setNameLeft(int nameLeft) {
        this.nameLeft = nameLeft;
    }

    public int getNameTop() {
        return nameTop;
    }

    public void setNameTop(int nameTop) {
        this.nameTop = nameTop;
    }

    public int getNameWidth() {
        return nameWidth;
    }

    public void setNameWidth(int nameWidth) {
        this.nameWidth = nameWidth;
    }

    public int getNameHeight() {
        return nameHeight;
    }

    public void setNameHeight(int nameHeight) {
        this.nameHeight = nameHeight;
    }

    /**
     * No right or bottom edge is stored; a caller derives it, for example right =
     * getDistanceLeft() + getDistanceWidth(), so 30 and 70 give 100.
     */
    public int getDistanceLeft() {
        return distanceLeft;
    }

    public void setDistanceLeft(int distanceLeft) {
        this.distanceLeft = distanceLeft;
    }

    public int getDistanceTop() {
        return distanceTop;
    }

    public void setDistanceTop(int distanceTop) {
        this.distanceTop = distanceTop;
    }

    public int getDistanceWidth() {
        return distanceWidth;
    }

    public void setDistanceWidth(int distanceWidth) {
        this.distanceWidth = distanceWidth;
    }

    public int getDistanceHeight() {
        return distanceHeight;
    }

    public void setDistanceHeight(int distanceHeight) {
        this.distanceHeight = distanceHeight;
    }

    public int getCountryLeft() {
        return countryLeft;
    }

    public void setCountryLeft(int countryLeft) {
        this.countryLeft = countryLeft;
    }

    public int getCountryTop() {
        return countryTop;
    }

    public void setCountryTop(int countryTop) {
        this.countryTop = countryTop;
    }

    public int getCountryWidth() {
        return countryWidth;
    }

    public void setCountryWidth(int countryWidth) {
        this.countryWidth = countryWidth;
    }

    public int getCountryHeight() {
        return countryHeight;
    }

    public void setCountryHeight(int countryHeight) {
        this.countryHeight = countryHeight;
    }

    /**
     * For an instance built with the sixteen-argument constructor, the phrase getters return 0
     * unless a phrase setter has been called since.
     */
    public int getPhraseLeft() {
        return phraseLeft;
    }

    public void setPhraseLeft(int phraseLeft) {
        this.phraseLeft = phraseLeft;
    }

    public int getPhraseTop() {
        return phraseTop;
    }

    public void setPhraseTop(int phraseTop) {
        this.phraseTop = phraseTop;
    }

    public int getPhraseWidth() {
        return phraseWidth;
    }

    public void setPhraseWidth(int phraseWidth) {
        this.phraseWidth = phraseWidth;
    }

    public int getPhraseHeight() {
        return phraseHeight;
    }

    /**
     * Setting all four phrase values one by one matches what the twenty-argument constructor does
     * in one call.
     */
    public void setPhraseHeight(int phraseHeight) {
        this.phraseHeight = phraseHeight;
    }
}
