/*
 * Static helpers used by the update tasks: the company list, IMEI grouping, device identifiers,
 * installed version lookups and a readable version label. None of them keeps state; each reads the
 * system or a file on every call.
 */
package br.com.calleria.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utilitarios {
	public static final String caminhoArquivoEmpresas = "/sdcard/JCOM/empresas.dat";

	/**
	 * Returns each line of the company file in order, or an empty list when the file is absent. A
	 * read error returns the lines read so far.
	 */
	public static ArrayList<String> listaEmpresas(){
		String linha;
		ArrayList<String> listaEmpresas = new ArrayList<>();
		// Arquivo de empresas existe?
		File f = new File(caminhoArquivoEmpresas);
		if(f.exists()){
			BufferedReader leitor;
			try {
				leitor = new BufferedReader(new FileReader(f));
				linha = leitor.readLine();
				listaEmpresas = new ArrayList<>();
				while (linha != null) {
					listaEmpresas.add(linha);
					linha = leitor.readLine();
				}
				leitor.close();

			} catch (Exception e) {
				return listaEmpresas;
			}
		}
		return listaEmpresas;
	}
	/**
	 * Groups the string in threes separated by spaces and appends everything from index 12 as one
	 * piece. "123456789012345" becomes "123 456 789 012 345", and a 16-character ANDROID_ID ends
	 * with a group of four.
	 */
	public static String formatarImei(String imei){
		int x = 0, y = 0 , z = 3;
		StringBuilder nString = new StringBuilder();
		while (x < imei.length()) {
			x++;
			// z guarda a posição anterior ao incremento
			z = x - 1;
			if ((x % 3) == 0 && z < imei.length() - 1){
				nString.append(imei.substring(y, x) + " ");
				y = x;
			} else if (z == 12) {
				nString.append(imei.substring(z));
				break;
			}
		}
		return nString.toString();
	}
    /*
        @description Obtendo o IMEI/ANDROID_ID do aparelho.
     */
	public static String getImei(Context context) {
		TelephonyManager telephonyManager;
		String imei = "";
		// From Android Q the ANDROID_ID replaces the telephony device id. A null result becomes an
		// empty string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			imei = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID).toUpperCase();
		} else {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		}
		return (imei != null ? imei.toUpperCase() : "");
	}
    /*
       @description Obtendo o Endereço Mac da interface wlan0.
     */
	@TargetApi(Build.VERSION_CODES.M)
	public static String getMacAddress(Context context) {
		String macAddress;
		// Below M the Wi-Fi connection info is read. From M the wlan0 interface's hardware bytes
		// are printed as two-digit uppercase hex joined by colons. No wlan0 interface, or an
		// exception, yields an empty string.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

			macAddress = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			if (macAddress == null) {
				macAddress = "";
			}

		} else {
			StringBuilder buf = new StringBuilder();
			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface networkInterface : all) {
					if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
					byte[] macBytes = networkInterface.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}
					for (byte b : macBytes) {
						buf.append(String.format("%02X:", b));
					}
					if (buf.length() > 0) {
						buf.deleteCharAt(buf.length() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			macAddress = buf.toString();
		}
		return macAddress;
	}
	/**
	 * Looks up a fixed package name rather than the calling app. It returns 0 when that package is
	 * not installed, which GetConfiguracoesIniciais treats as needing installation; getVersaoName
	 * returns an empty string in the same case.
	 */
	public static int getVersaoCode(Activity ac) {
		try {
			PackageInfo p = ac.getPackageManager().getPackageInfo("br.com.calleria", 0);
			return p.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
	public static String getVersaoName(Activity ac) {
		try {
			PackageInfo p = ac.getPackageManager().getPackageInfo("br.com.calleria", 0);
			return p.versionName;
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Codes of four or more digits split off the last two digits as a minor part, so "1203" gives
	 * "12.3" and "1200" gives "12". Any " Release: " text and the raw code are removed from the
	 * name, so name "1.2" with code "1203" yields "1.2 Release: 12.3".
	 */
	public static String getFormatarVersao(String versaoCode, String versaoName){
		String vcode = versaoCode;
		String subversao = "";
		String versao = "";
		if (versaoCode.length() >= 4) {
			vcode =  versaoCode.substring(0, versaoCode.length() - 2);
			subversao = versaoCode.substring(versaoCode.length() - 2).equals("00") ? "" : "." + Integer.toString(Integer.parseInt(versaoCode.substring(versaoCode.length() - 2)));
			vcode += subversao;
		}
		versao = (versaoName.replace(" Release: ", "").replace(versaoCode, ""));
		return versao + " Release: " + vcode;
	}
}
