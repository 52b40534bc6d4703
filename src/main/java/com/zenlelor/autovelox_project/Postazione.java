package com.zenlelor.autovelox_project;

/**
 * Plain data holder for one location entry: position, limit, type, direction flags, description
 * and an optional picture name. The first constructor leaves idTemp at 0 and picture null, while
 * both leave distanza and angolazione at their defaults for callers to assign directly.
 */
public class Postazione {

    public float angolazione;
    /**
     * Read by getDistanza for ordering by distance; it stays 0 until a caller sets it.
     */
    public int distanza;

    public int idTemp;
    // id globale delle postazioni
    public int id;
    // latitudine in double
    public double latitudine;
    // longitudine in double
    public double longitudine;
    //limite
    public int limite;
    public int tipo;
    public int verso;
    public int SM;
    //descrizione della postazione
    public String descrizione;

    public String picture;

    public Postazione(int id, double latitudine, double longitudine, int limite, int tipo, int verso, int SM, String descrizione) {
        this.id = id;
        this.latitudine = latitudine;
        this.longitudine = longitudine;
        this.limite = limite;
        this.tipo = tipo;
        this.verso = verso;
        this.SM = SM;
        this.descrizione = descrizione;
    }

    /**
     * Adds the temporary id and picture name to the fields set by the shorter constructor.
     */
    public Postazione(int id, double latitudine, double longitudine, int limite, int tipo, int verso, int SM, String descrizione, int idTemp, String nomeFoto) {

        this.idTemp = idTemp;
        this.id = id;
        this.latitudine = latitudine;
        this.longitudine = longitudine;
        this.limite = limite;
        this.tipo = tipo;
        this.verso = verso;
        this.SM = SM;
        this.descrizione = descrizione;
        this.picture = nomeFoto;

    }

    /**
     * Returns the stored value as is, with no computation from the coordinates.
     */
    public int getDistanza() {
        return this.distanza;
    }
}
