/*
 * Holds the shared constants for the io package: two service URLs that can be overridden by JVM
 * system properties, many fixed string keys and identifiers, and a few numeric limits. Only some
 * of them are read in these files. DIRECTIONS_URL, WIDTH and COLOR feed the route request and
 * drawing in GDirectionsUtil, and VOLLEY_TIMEOUT_MS sets the request timeout in
 * RequestApi.postMap. Every field is static final, so each value is fixed once the class
 * initializes.
 */
package co.com.calvodor.realtimesecurity.io;

public class ApiConstants {

    /**
     * The property "rts.api.url" is read once, when ApiConstants is initialized, with the literal
     * as the fallback. Setting the property after the class has loaded does not change BASE_URL.
     */
    public static final String BASE_URL = System.getProperty("rts.api.url", "https://panel.example/Panel/api.php");
    /**
     * The trailing slash matters because getJSONDirection appends "json?" directly to this value.
     * An override set through "rts.directions.url" must keep that slash, or the path becomes
     * ".../directionsjson".
     */
    public static final String DIRECTIONS_URL = System.getProperty("rts.directions.url", "https://maps.googleapis.com/maps/api/directions/");
    public static final String TIPOINCIDENTE = "1";

    public static final String HOME = "Home";
    public static final String FORM_ACCIDENTE = "FormAccidente";
    public static final String FORM_CONDUCCION = "FormConduccion";
    public static final String FORM_VEHICULO = "FormVehiculo";
    public static final String LISTA_VEHICULOS = "Vehiculos";
    public static final String LISTA_MISVEHICULOS = "ListaVehiculos";
    public static final String DETALLE_VEHICULO = "DetalleVehiculo";
    public static final String DETALLE_NOTICIA = "DetalleNoticia";
    public static final String DETALLE_RUTA = "DetalleRuta";
    public static final String FORM_CHEQUEO = "FormChequeo";
    public static final String FORM_CHEQUEOLISTA = "FormChequeoLista";
    public static final String FORM_EVALUACION = "FormEvaluacion";
    public static final String FORM_MANTENIMIENTO = "FormMantenimiento";
    public static final String PUNTOS_APOYO = "PuntosApoyo";
    public static final String VUELOS_URL = "http://eldorado.aero/pasajeros/vuelos-en-tiempo-real/";
    public static final String CONDUCCION_URL = "https://intranet.example/teams/safety/SitePages/Home.aspx";
    public static final String CIUDADES = "Ciudades";
    public static final String EJECUTIVOS = "Ejecutivos";
    public static final String MI_VIAJE = "MiViaje";
    public static final String MAPARUTA = "MapaRuta";
    public static final String PAISSELECCIONADO = "PaisSeleccionado";
    public static final String DIVISIONSELECCIONADO = "DivisionSeleccionado";
    public static final String TIEMPO = "TiempoRuta";
    public static final String DISTANCIA = "DistanciaRuta";
    public static final String IMAGENPERFIL = "ImagenPerfil";
    public static final String URL_IMAGENPERFIL = "urlImagen";
    public static final String REPORTAUBICACION = "ReportaUbicacion";
    public static final String TIEMPOUBICACION = "TiempoUbicacion";
    public static final String VIAJEINICIADO = "viajeiniciado";
    /**
     * These counts are Strings, not ints, so any code that needs the number must parse it first.
     * For example, Integer.parseInt(CANTIDAD_LISTA) gives 20.
     */
    public static final String CANTIDAD_LISTA = "20";
    public static final String CANTIDAD_CARD = "4";
    public static final String CANTIDADINCIDENTES = "CantidadIncidentes";
    public static final String CANTIDADPEAJES = "CantidadPeajes";
    public static final String VALORPEAJES = "ValorPeajes";

    /**
     * PREFS_NAME_GLOBAL and PREFS_NAME hold different values, "RTSPrefsGlobal" and "RTSPrefs".
     * Anything looked up by one name is therefore kept apart from anything looked up by the other.
     */
    public static final String PREFS_NAME_GLOBAL = "RTSPrefsGlobal";
    //id que identifica el tipo de datos adjuntos en la base de datos
    public static final String IDCATEGORIADOCUMENTACION = "6";

    public static final String PREFS_USUARIO = "Usuario";

    /**
     * The hints are plain literals, so their text stays the same whatever the device language.
     */
    public static final String HINT_BUSCAR_CIUDAD = "Buscar ciudad ...";
    public static final String HINT_BUSCAR_EJECUTIVO = "Buscar ejecutivo ...";
    public static final String HINT_BUSCAR_PLANTILLA = "Buscar plantilla ...";
    public static final String HINT_BUSCAR_PUNTOS = "Buscar punto ...";
    public static final String PREFS_NAME = "RTSPrefs";
    public static final String TITLE = "title";
    public static final String MODULO = "modulo";
    public static final String IDMODULO = "idmodulo";
    public static final String MODULOSSTRING = "ModulosString";
    public static final String IDIOMA = "Idioma";
    public static final String CONFIGURACION = "Configuracion";
    public static final String MODULOS_HOME = "ModulosHome";
    public static final String MODULOS = "Modulos";
    public static final String TOKEN = "tokensesion";
    public static final String TOKEN_EXPIRATION = "tokenexpiracion";
    public static final String TOKENFCM = "tokenFCM";
    public static final String FORMNUEVO = "formnuevo";
    public static final String USUARIO = "usuario";
    public static final String PASSWORD = "pass";
    public static final String VALIDARTRATAMIENTODATOS = "validartratamientodatos";
    public static final String ACEPTATRATAMIENTODATOS = "aceptatratamientodatos";
    public static final String CREDENCIALES = "credenciales";
    public static final String PASSVENCIDO = "passvencido";
    public static final String PRIMERAVEZ = "primeravez";
    /**
     * PUNTOSAPOYO and APOYO both hold "apoyo", so code comparing against either one matches the
     * same string.
     */
    public static final String PUNTOSAPOYO = "apoyo";
    public static final String CONFIGMAPA = "ConfiguracionMapa";
    public static final String PARAMETROS = "parametros";
    public static final String MODULOS_NUEVOPERMITIDO = "nuevopermitido";
    public static final String METODO = "metodo";
    public static final String APOYO = "apoyo";
    public static final String CHEQUEO = "chequeo";
    public static final String EVALUACION = "evaluacion";
    public static final String INCIDENTES = "incidente";
    public static final String NOTICIA = "noticia";
    public static final String VEHICULO = "vehiculo";
    public static final String EJECUTIVO = "ejecutivo";

    /**
     * These are exact, case-sensitive values. With equals, "activo" does not match VALORACTIVO,
     * and "Preventivo" and "Preventive" are separate values that must be checked separately.
     */
    public static final String VALORACTIVO = "Activo";
    public static final String VALORPREVENTIVO = "Preventivo";

    public static final String VALORPREVENTIVOEN = "Preventive";

    public static final String TARGET = "target";
    public static final String NUM_APOYO = "numApoyo";
    public static final String PATH = "/RTS/";
    public static final String IMAGEPATH = "Imagepath";

    /**
     * WIDTH and COLOR are the width and colour of the route drawn by
     * GDirectionsUtil.drawGDirection. COLOR uses the #AARRGGBB form that Color.parseColor reads,
     * and FF means fully opaque.
     */
    public static final int WIDTH = 10;
    public static final String COLOR = "#FF0A20A2";
    public static final String MUNICIPIO = "idmunicipio";
    /**
     * This is an int, unlike most of the String constants here.
     */
    public static final int PRIMER_MODELO = 1990;

    /**
     * RequestApi.postMap passes this as the initial timeout, in milliseconds, of a
     * DefaultRetryPolicy that uses Volley's default retry count and backoff multiplier. With those
     * defaults of one retry and a multiplier of 1, the first attempt waits 30000 ms and the retry
     * waits 60000 ms.
     */
    public static final int VOLLEY_TIMEOUT_MS = 30000;

    public static final String[] MIMETYPES = {"image/*", "text/plain",
            "application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"};

    public static final String NUMERO_POLICIA = "123";
    public static final String NUMERO_POLICIA_PERU = "105";
    public static final String NUMERO_TRANSITO = "127";

    public static final String DETALLE_APOYO = "DetalleApoyo";
    public static final String DETALLE_CHEQUEO = "DetalleChequeo";
    public static final String DETALLE_EVALUACION = "DetalleEvaluacion";
    public static final String DETALLE_EJECUTIVO = "DetalleEjecutivo";
}
