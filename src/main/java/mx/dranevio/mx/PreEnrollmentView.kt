/*
 * Drives a pre-enrollment screen that lives inside a supplied view group. It toggles which inputs
 * and buttons are visible, records the chosen flow under typeAPP in the "types" shared
 * preferences, fetches an enrollment key, and passes that key to the enrollment SDK. Control
 * starts at the continue button and goes through showLakinInfo, which either shows the client-ID
 * form (typeAPP 1) or fills the ID with the device's ANDROID_ID and calls registerUser (typeAPP
 * 0). validateLakin reads typeAPP back, so showLakinInfo must run first. registerUser writes the
 * key into txtenrolmentKey and sets isRegister, and enrollDevice reads that same field.
 */
package mx.dranevio.mx

import android.app.AlertDialog
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.fenvelia.mobilock.nuovo.sdk.EnrollmentMode
import com.fenvelia.mobilock.nuovo.sdk.Nuovo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import mx.dranevio.mx.Helpers.Aes256
import mx.dranevio.mx.Models.LakinConnection

import org.json.JSONObject

/**
 * Keeps no view references of its own; every lookup goes through mParentGroup, so that group must
 * hold every ID used here or the non-null calls on the looked-up views throw.
 */
class PreEnrollmentView(private val mParentGroup : ViewGroup) {
    /**
     * Counts presses on btnInfo; showInfo opens its dialog only when it finds the count at 6,
     * which is the seventh press, and then sets it back to 0.
     */
    private var touchedCount = 0
    /**
     * Progress dialog for the current key request; it is lateinit, so registerUser checks
     * isInitialized before touching an earlier one.
     */
    private lateinit var mDialog: Dialog
    /**
     * Becomes true only after a non-empty, non-error key arrives; the ANDROID_ID branch of
     * showLakinInfo uses it to switch from requesting a key to enrolling.
     */
    private var isRegister = false
    /**
     * The starting state shows only the FRD/EDX radio group and the first continue button; the ID
     * field, the validate and enroll buttons and the capacity and model labels stay hidden until
     * showLakinInfo picks a flow.
     */
    init {
        mParentGroup.findViewById<EditText>(R.id.txtIDCliente).visibility = View.GONE
        mParentGroup.findViewById<RadioGroup>(R.id.rdbGroup).visibility = View.VISIBLE
        mParentGroup.findViewById<Button>(R.id.btnValidar).visibility = View.GONE
        mParentGroup.findViewById<Button>(R.id.btnEnrolar).visibility = View.GONE
        mParentGroup.findViewById<TextView>(R.id.lblCapacidad).visibility = View.GONE
        mParentGroup.findViewById<TextView>(R.id.lblModelo).visibility = View.GONE
        mParentGroup.findViewById<Button>(R.id.btncontinuar_step1).visibility = View.VISIBLE
        mParentGroup.findViewById<Button>(R.id.btncontinuar_step1).setOnClickListener {
            showLakinInfo()
        }
        mParentGroup.findViewById<Button>(R.id.btnInfo).setOnClickListener {
            // alerta de información del equipo
            showInfo()
        }
        mParentGroup.findViewById<Button>(R.id.btnValidar).setOnClickListener {
            validateLakin()
        }
        // Runs during construction, so the continue button is already enabled or disabled by SDK
        // readiness before any click.
        populateSDKInformation()
        mParentGroup.findViewById<Button>(R.id.btnEnrolar).setOnClickListener {
            enrollDevice()
        }
    }
    private fun showInfo() {

        if (touchedCount == 6) {
            val builder = AlertDialog.Builder(mParentGroup.context)
            builder.setTitle("Información del dispositivo")
            // Uses the stored "slkfie" value; when it is missing or empty, it falls back to a
            // value that Aes256 decrypts from a built-in string. The result is shown after the
            // services status.
            var lic = mParentGroup.context.getSharedPreferences("types", Context.MODE_PRIVATE).getString("slkfie","")
            lic = if (lic == "") {
                Aes256.decrypt("9iX7AG4UdcEI9mlOCpTvwXxzy1BB7Rbh2JybX2AEPqU=",Aes256.adjawoed)
            } else {
                lic
            }
            val Modelo:String = Build.MANUFACTURER  +  " - " + Build.MODEL
            val APK : String = "1.0.0.32"
            val TipoApk : String = "release"
            // Only the characters at indices 0 to 3 of this literal appear in the dialog.
            val Lic : String = "ee59f36127bd4860813d21179611c94d".slice((0..3))
            val possibleEnrollmentMode  = Nuovo.instance().getPossibleEnrollmentMode()
            val isReadyToEnroll = Nuovo.instance().isDeviceReadyForEnrollment()
            // isDataConnected makes its service call synchronously, so building the dialog waits
            // for that reply.
            val isConnected = isDataConnected()
            val message = Html.fromHtml("<b>Celular:</b> $Modelo" +
                    "<br><b>Version APP:</b> $APK" +
                    "<br><b>Ambiente APP:</b> $TipoApk"+
                    "<br><b>Lic:</b> $Lic" +
                    "<br><b>Modo enrolamiento:</b> $possibleEnrollmentMode"+
                    "<br><b>Puede enrolar:</b> $isReadyToEnroll" +
                    "<br><b>Servicios:</b> $isConnected - $lic"
            );
            builder.setMessage(message)
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            // The count is already reset when the dialog is shown, so this second reset only
            // matters if btnInfo is pressed while the dialog is open.
            builder.setPositiveButton("Cerrar") { dialog, which ->
                touchedCount = 0
            }
            val alertDialog: AlertDialog = builder.create()
            // Not cancelable, so only the Cerrar button closes it.
            alertDialog.setCancelable(false)
            alertDialog.show()
            touchedCount = 0
        } else {
            touchedCount++
        }
    }
    /**
     * Times one run of the system ping binary against url, using wall-clock readings taken modulo
     * 100000 ms.
     */
    private fun ping(url: String): Long {
        val str = "/system/bin/ping -c 1 $url"
        var start = 0L
        val runtime = Runtime.getRuntime()
        try {
            start = System.currentTimeMillis() % (100000)
            runtime.exec(str).waitFor()
            val end = System.currentTimeMillis() % (100000)
            // return elapsed time in milliseconds
            return if (end > start) end - start else (100000 - start) + end
        } catch (e: Exception) {
        }

        // Reached when exec or waitFor throws, so a failed run reports 0.
        return 0
    }
    /**
     * Returns "No cuenta con internet" when offline. Otherwise it asks LakinConnection about this
     * manufacturer and model and returns "OK" for codigo "000", or the service's mensaje for any
     * other code. JSONObject and getString throw JSONException if the reply is not JSON or lacks
     * those keys, and nothing here catches it.
     */
    fun isDataConnected(): String {
        val lakinService = LakinConnection()
        lakinService.setContext(mParentGroup.context)

         if(!isOnline(mParentGroup.context)){
            return "No cuenta con internet"
        }else{
            val Modelo =  Build.MANUFACTURER
            val Moedl = Build.MODEL
            val Caracteristica:String = lakinService.getCaracteristicas(Modelo, Moedl)
             var json = JSONObject(Caracteristica)
             val responseCode = json.getString("codigo")
             if(responseCode == "000"){
                 return "OK"
             }else{
                 return json.getString("mensaje")
             }
        }
    }
    /**
     * In flow 1 it needs a non-empty ID and connectivity, then looks the client up. On codigo
     * "000" it shows resultado.nombre, swaps the validate button for the enroll button, and
     * requests a key. In flow 0 it goes straight to the key request.
     */
    @Suppress("SENSELESS_COMPARISON")
    private fun validateLakin() {
        // The default of 0 sends any run without a stored typeAPP down the ANDROID_ID branch.
        if(mParentGroup.context.getSharedPreferences("types", Context.MODE_PRIVATE).getInt("typeAPP",0)!=0){
            val txtIDCliente = mParentGroup.findViewById<TextView>(R.id.txtIDCliente)
            if(txtIDCliente.text.toString()!=""){
                if(!isOnline(mParentGroup.context)){
                    Toast.makeText(mParentGroup.context, "Debe contar con una conexion a internet.", Toast.LENGTH_LONG).show()
                    return
                }else{
                    val lakinService = LakinConnection()
                    val pref = mParentGroup.context.getSharedPreferences("types", Context.MODE_PRIVATE )
                    val editor = pref.edit()
                    // The ID is saved before the lookup, so it is kept even when the lookup fails;
                    // commit writes synchronously.
                    editor.putString("idCliente",txtIDCliente.text.toString());
                    editor.commit();
                    lakinService.setContext(mParentGroup.context)
                    val clientInfo:String = lakinService.getClient(txtIDCliente.text.toString())
                    var json = JSONObject(clientInfo)
                    val responseCode = json.getString("codigo")
                    if(responseCode == "000"){
                        val ot_InfoIDCliente = mParentGroup.findViewById<TextView>(R.id.txtInfoIDCliente)
                        var clientName: String = ""
                        // The name is later shown through Html.fromHtml, so any markup in it is
                        // rendered.
                        clientName = clientName  + json.getJSONObject("resultado").getString("nombre")

                        mParentGroup.findViewById<TextView>(R.id.btncontinuar_step1).setText("Continuar")
                        ot_InfoIDCliente.visibility = View.VISIBLE
                        ot_InfoIDCliente.text = Html.fromHtml(clientName)
                        mParentGroup.findViewById<Button>(R.id.btncontinuar_step1).visibility = View.GONE
                        mParentGroup.findViewById<Button>(R.id.btnValidar).visibility = View.GONE
                        mParentGroup.findViewById<Button>(R.id.btnEnrolar).visibility = View.VISIBLE
                        mParentGroup.findViewById<Button>(R.id.btnEnrolar).setText("Enrolar")
                        // registerUser runs only after a successful lookup, and it rechecks that
                        // the ID field is non-empty.
                        registerUser()

                    }else{
                        Toast.makeText(mParentGroup.context, "No se encontró información", Toast.LENGTH_SHORT).show()
                    }
                }
            }else{
                Toast.makeText(mParentGroup.context, "Debes ingresar un numero de cliente", Toast.LENGTH_SHORT).show()
            }
        }else{
                val txtIDCliente = mParentGroup.findViewById<TextView>(R.id.txtIDCliente)
                // Fills the hidden ID field so that registerUser's empty-field check passes.
                txtIDCliente.text = Settings.Secure.getString(mParentGroup.context.contentResolver, Settings.Secure.ANDROID_ID)
                txtIDCliente.visibility = View.GONE
                registerUser()
        }
    }
    /**
     * On API 29 and later, it returns true when the active network has a cellular, Wi-Fi, Ethernet
     * or Bluetooth transport; having no active network or only another transport gives false.
     * Older versions rely on activeNetworkInfo.isConnected and treat an exception as offline.
     * Neither path tests whether the internet is actually reachable.
     */
    private fun isOnline(context: Context?): Boolean {
        if (context == null) return false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                }else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }else if  (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    return true
                }
            }
        } else {
            try {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                    return true
                }
            } catch (e: java.lang.Exception) {
            }
        }
        return false
    }
    /**
     * Acts on the radio choice. FRD stores typeAPP 1 and reveals the client-ID form, validate
     * button, spinners and labels. EDX stores typeAPP 0 and requests or uses a key without a form.
     * With neither chosen, it only shows a toast.
     */
    private fun showLakinInfo() {
        val frd =  mParentGroup.findViewById<RadioButton>(R.id.rdbFRD)
        val edx =  mParentGroup.findViewById<RadioButton>(R.id.rdbEDX)

        val pref = mParentGroup.context.getSharedPreferences("types", Context.MODE_PRIVATE )
        val editor = pref.edit()
        if(frd.isChecked || edx.isChecked){
            if(frd.isChecked){

                editor.putInt("typeAPP",1);
                editor.commit()
                mParentGroup.findViewById<TextView>(R.id.txtTitle).setText("ID de Cliente - Lakin ")
                mParentGroup.findViewById<TextView>(R.id.txtTitle).gravity = Gravity.END
                // The title is hidden and then shown in the same call, so it always ends up
                // visible.
                mParentGroup.findViewById<TextView>(R.id.txtTitle).visibility = View.GONE
                mParentGroup.findViewById<TextView>(R.id.txtTitle).visibility = View.VISIBLE
                mParentGroup.findViewById<EditText>(R.id.txtIDCliente).visibility = View.VISIBLE

                mParentGroup.findViewById<Button>(R.id.btncontinuar_step1).visibility = View.GONE
                mParentGroup.findViewById<Button>(R.id.btnValidar).visibility = View.VISIBLE
                mParentGroup.findViewById<RadioGroup>(R.id.rdbGroup).visibility = View.GONE
                mParentGroup.findViewById<Spinner>(R.id.dpwCaracteristicas1).visibility = View.VISIBLE
                mParentGroup.findViewById<Spinner>(R.id.dpwCaracteristicas2).visibility = View.VISIBLE
                mParentGroup.findViewById<Spinner>(R.id.dpwModelos).visibility = View.VISIBLE

                mParentGroup.findViewById<TextView>(R.id.lblCapacidad).visibility = View.VISIBLE
                mParentGroup.findViewById<TextView>(R.id.lblMemoria).visibility = View.VISIBLE
                mParentGroup.findViewById<TextView>(R.id.lblModelo).visibility = View.VISIBLE
                mParentGroup.findViewById<Button>(R.id.btnValidar).setText("Validar")
            }else{
                editor.putInt("typeAPP",0);
                editor.commit()
                val txtIDCliente = mParentGroup.findViewById<TextView>(R.id.txtIDCliente)
                txtIDCliente.visibility = View.GONE
                // The device's ANDROID_ID stands in for a client ID in this flow, which keeps
                // registerUser's empty check from failing.
                txtIDCliente.text = Settings.Secure.getString(mParentGroup.context.contentResolver, Settings.Secure.ANDROID_ID)
                // The isRegister flag keeps repeated presses on this branch from requesting a new
                // key once one has been received. Until then a press requests the key; afterwards
                // it runs enrollDevice.
                if(!isRegister){
                    registerUser()
                } else {
                    enrollDevice()
                }
            }
        }else{
            Toast.makeText(mParentGroup.context, "Debe seleccionar una opción (FRD/EDX)", Toast.LENGTH_LONG).show()
        }


    }
    /**
     * Shows the pre-enrollment layout and title, then builds a status text from SDK state:
     * initialisation flag, SDK type, possible enrollment mode, readiness and enrollment. Finally
     * it enables the continue button only when the SDK reports the device ready.
     */
    private fun populateSDKInformation() {
        mParentGroup.findViewById<ConstraintLayout>(R.id.viewPreEnrollment).visibility = View.VISIBLE
        mParentGroup.findViewById<TextView>(R.id.txtTitle).setText(Html.fromHtml(
            "Tu dispositivo se encuentra listo para enrolar la aplicación de <b>Dondéfon.</b><br>" +
                    "<br><b>1.-</b> Elige la red a la que perteneces.<br><b>2.-</b> Acepta términos y condiciones.<br><b>3.-</b> Listo, tu teléfono quedó enrolado.<br><b>4.-</b> Descarga la APP Dondé Móvil.<br><b>5.-</b> Explica beneficios Dondé Móvil.")
        )

        val btnStartEnrollment = mParentGroup.findViewById<Button>(R.id.btncontinuar_step1)
        val sdkType = Nuovo.instance().sdkType()
        val stringBuilder = StringBuilder()

        // NuovoLibEventListener.isInitialised is printed upper-cased, giving "TRUE" or "FALSE".
        stringBuilder.append("\nSe inicializo el SDK: ${NuovoLibEventListener.isInitialised.toString().uppercase()}").append("\n\nTipo SDK: ${sdkType.name}\n\n")
            .append("\n\nTipo SDK: ${sdkType.name}\n\n")
        val devicePolicyManager = mParentGroup.context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !devicePolicyManager.isDeviceOwnerApp(mParentGroup.context.packageName)) {
                // App is not the device owner
            }
        } catch (ex: Exception) {
        }
        stringBuilder
            .append(
                "Posible modo de enrolamiento: ${
                    when (Nuovo.instance().getPossibleEnrollmentMode()?.name) {
                        EnrollmentMode.KNOX_SUPPORTED.name -> {
                            "Mediante el procedimiento KNOX"
                        }
                        EnrollmentMode.FR_SUPPORTED.name -> {
                            "Mediante restablecimiento de fabrica"
                        }
                        EnrollmentMode.INCOMPATIBLE_SDK.name -> {
                            "SDK No compatible con el dispositivo"
                        }
                        else -> {
                            "Dispositivo no soportado"
                        }
                    }.capitalize()
                }"
            )
            .also { stringBuilder.append("\n\nPuede enrolar ahora: ${
                when (Nuovo.instance().isDeviceReadyForEnrollment().toString()) {
                    "false" -> {
                        "El dispositivo no se encuentra listo para enrolar."
                    }
                    "true" -> {
                        "El dispositivo se encuentra listo para enrolar."
                    }
                    else -> {
                        ""
                    }
                }
            }") }.also { stringBuilder.append("\n\nEsta enrolado: ${
                when (Nuovo.instance().isEnrolled().toString()) {
                    "false" -> {
                        "El dispositivo no se encuentra enrolado."
                    }
                    "true" -> {
                        "El dispositivo ya se encuentra enrolado."
                    }
                    else -> {
                        ""
                    }
                }
            }") }
        // A device that is not ready leaves the continue button disabled, so showLakinInfo cannot
        // be reached from it.
        btnStartEnrollment.isEnabled = Nuovo.instance().isDeviceReadyForEnrollment()

    }
    /**
     * Needs a non-empty txtenrolmentKey, which registerUser fills or the user types. An already
     * enrolled device gets only a toast; otherwise the key text goes to the SDK's enrollDevice
     * with this context.
     */
    private fun enrollDevice() {
        val editText = mParentGroup.findViewById<EditText>(R.id.txtenrolmentKey)
        val text = editText.text
        if (text.isEmpty()) {
            editText.error = "Enrollment Code cannot be empty"
        } else {
            if(Nuovo.instance().isEnrolled()){
                Toast.makeText(mParentGroup.context, "El dispositivo ya se encuentra enrolado", Toast.LENGTH_SHORT).show()
            }else{
                Nuovo.instance().enrollDevice(mParentGroup.context, editText.text.toString())
            }
        }
    }
    /**
     * Rejects an empty ID field. It replaces any progress dialog still showing with a new
     * full-width, non-cancelable one, then requests the key off the main thread.
     */
    private fun registerUser() {
        val txtIDCliente = mParentGroup.findViewById<EditText>(R.id.txtIDCliente)
        if(txtIDCliente.text.toString().length == 0){
            txtIDCliente.error = "Por favor ingresa un ID valido."
            return
        }
        // Dismisses a dialog left showing by an earlier call before the field is reassigned, since
        // the old reference is lost afterward.
        if (::mDialog.isInitialized && mDialog.isShowing) {
            mDialog.dismiss()
        }
        mDialog = Dialog(mParentGroup.context)
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The layout is set before setContentView and show.
        mDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mDialog.setContentView(View.inflate(mParentGroup.context, R.layout.progress, null), RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT))
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog.show()

        ////////////////// GET ENROLLMENT KEY
        Observable.fromCallable<String> { MainActivity.register()!! }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturnItem("")
            .subscribe {
                // MainActivity.register runs on an IO thread. A null result fails at !!, and
                // onErrorReturnItem turns that or any other error into "". This handler therefore
                // runs once on the main thread with a key, an "ERROR: " message, or "".
                mDialog.dismiss()
                // An empty reply leaves isRegister false, so the next EDX press asks for a key
                // again.
                if (it.isNullOrEmpty()) {
                    Toast.makeText(mParentGroup.context, "Error, please check your UUID and try again", Toast.LENGTH_SHORT).show()
                    return@subscribe
                } else if (it.contains("ERROR: ")) {
                    // Replies containing "ERROR: " are shown as they are and also leave isRegister
                    // false.
                    Toast.makeText(mParentGroup.context, it, Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                // enrollDevice later reads this field as the enrollment code.
                mParentGroup.findViewById<TextView?>(R.id.txtenrolmentKey)!!.setText(it)
                // From now on, the EDX branch of showLakinInfo calls enrollDevice instead of
                // registerUser.
                isRegister = true
                Toast.makeText(mParentGroup.context, "Listo para enrolar", Toast.LENGTH_SHORT).show()
            }
    }
}
