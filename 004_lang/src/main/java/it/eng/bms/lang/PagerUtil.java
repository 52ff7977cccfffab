/*
 * Splits a text into pages by regular expression, then returns them by 1-based number; pages are
 * built only in the constructor, so the setters leave them unchanged.
 */
package it.eng.bms.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagerUtil {
    private int charNumber;
    private String text;
    private List <String>   pages;

    public PagerUtil (int charNumber, String text) {
        // Each page is up to charNumber characters plus one or more trailing spaces, newlines,
        // tabs or periods; with charNumber 5, "ab cd ef" yields only "ab cd ", as "ef" has no
        // separator after it.
        Pattern p = Pattern.compile("(.{1," + charNumber + "}[ \\n\\t.]+)", Pattern.DOTALL);
        this.charNumber = charNumber;
        this.text = text;

        Matcher matcher = p.matcher(text);
        pages = new ArrayList<>();
        while (matcher.find()) {
            pages.add(matcher.group());
        }
    }

    public int getTotalPages () {
        return pages.size();
    }

    /**
     * Numbers below 1 give the first page, numbers from pages.size() up give the last; at least
     * one page must exist.
     */
    public String getPages (int page) {
        //
        // Calcola l'indice normalizzato da 0 a (pages.size() - 1)
        //
        if (page < 1) {
            page = 0;
        }
        else if (page >= pages.size()) {
            page = pages.size() - 1;
        }
        else {
            page = page - 1;
        }
        return pages.get(page);
    }

    public int getCharNumber() {
        return charNumber;
    }

    public void setCharNumber(int charNumber) {
        this.charNumber = charNumber;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<String> getPages() {
        return pages;
    }

    public void setPages(List<String> pages) {
        this.pages = pages;
    }

}
