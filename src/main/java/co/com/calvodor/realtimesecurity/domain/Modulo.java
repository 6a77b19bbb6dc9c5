/*
 * Builds a module tree from JSON, recursing into submodulos, and rebuilds the same tree from a
 * Parcel. listar parses a stored reply's top-level resultados array and returns all modules or, on
 * any JSON error, none. The Parcel constructor and writeToParcel must keep the same field order,
 * with the nested list last.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A module of the user's menu (the MenuAfiliado reply), with the sub-modules it opens. A
 * sub-module names the screen it opens in target.
 */
public class Modulo implements Parcelable {

    /**
     * id is never read from JSON; it stays 0 until setId runs, yet it is still parcelled.
     */
    private int id;
    private String idModulo;
    private String nombre;
    private String icono;
    private String target;
    private boolean nuevoPermitido;
    private String idCategoria;
    private String numApoyo;
    private ArrayList<Modulo> submodulos = new ArrayList<>();

    public Modulo(JSONObject json) throws JSONException {
        // idmodulo, nombre and icono are required; getString throws JSONException when one is
        // missing, which aborts this module and, through listar, the whole list.
        idModulo = json.getString("idmodulo");
        nombre = json.getString("nombre");
        icono = json.getString("icono");
        // The remaining keys are optional, and optString yields "" for a missing key.
        // nuevopermitido is true only for exactly "Si", so "si" or "SI" give false.
        target = json.optString("target");
        nuevoPermitido = json.optString("nuevopermitido").contentEquals("Si");
        idCategoria = json.optString("idcategoria");
        numApoyo = json.optString("numapoyo");
        JSONArray subs = json.optJSONArray("submodulos");
        // The null check in the loop condition leaves a module without submodulos with an empty
        // list. Each child goes through this same constructor, so nesting can go to any depth.
        for (int i = 0; subs != null && i < subs.length(); i++) {
            submodulos.add(new Modulo(subs.getJSONObject(i)));
        }
    }

    /**
     * The modules of a stored MenuAfiliado reply ("ModulosString"); none when it holds no list.
     */
    public static ArrayList<Modulo> listar(String modulosString) {
        ArrayList<Modulo> modulos = new ArrayList<>();
        try {
            JSONArray resultados = new JSONObject(modulosString).getJSONArray("resultados");
            for (int i = 0; i < resultados.length(); i++) {
                modulos.add(new Modulo(resultados.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Clearing discards modules added before the error, so callers never receive a partial
            // list.
            modulos.clear();
        }
        return modulos;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdModulo() {
        return idModulo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getIcono() {
        return icono;
    }

    public String getTarget() {
        return target;
    }

    public boolean isNuevoPermitido() {
        return nuevoPermitido;
    }

    public String getIdCategoria() {
        return idCategoria;
    }

    public String getNumApoyo() {
        return numApoyo;
    }

    public ArrayList<Modulo> getSubmodulos() {
        return submodulos;
    }

    protected Modulo(Parcel in) {
        id = in.readInt();
        idModulo = in.readString();
        nombre = in.readString();
        icono = in.readString();
        target = in.readString();
        nuevoPermitido = in.readByte() != 0;
        idCategoria = in.readString();
        numApoyo = in.readString();
        // The list read here is built with CREATOR and matches the writeTypedList call in
        // writeToParcel.
        submodulos = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(idModulo);
        dest.writeString(nombre);
        dest.writeString(icono);
        dest.writeString(target);
        dest.writeByte((byte) (nuevoPermitido ? 1 : 0));
        dest.writeString(idCategoria);
        dest.writeString(numApoyo);
        dest.writeTypedList(submodulos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Modulo> CREATOR = new Creator<Modulo>() {
        @Override
        public Modulo createFromParcel(Parcel in) {
            return new Modulo(in);
        }

        @Override
        public Modulo[] newArray(int size) {
            return new Modulo[size];
        }
    };
}
