/*
 * Translates a fixed set of English UI strings into one of ten languages, chosen by the exact
 * language_country form of the device locale. getString reads the locale from the given context,
 * picks a per-language lookup method, and each of those scans its own two-column table of English
 * key and translation. Lookups match keys case-insensitively, and whenever no translation is found
 * the English key itself is returned, so callers always get displayable text.
 */
package com.norrelio.adapi.android;

import android.content.Context;
import android.util.Log;

public class MultiLangStrings {
	
	/**
	 * Returns the translation of key for the context's current locale, or key unchanged when the
	 * locale or the key is not covered; a null key therefore comes back as null.
	 */
	public static String getString(Context ctx, String key) {
		// Locale.toString gives language and country joined by an underscore, such as "ja_JP", so
		// a language-only locale like "ja" or another region like "es_MX" matches none of the
		// branches below.
		String strLang = ctx.getResources().getConfiguration().locale.toString();
		Log.d("MultiLangStrings", "lang - " + strLang);
		if (strLang == null) {
			// "en" has no branch below, so this path always ends by returning the key.
			strLang = "en";
		}
		
		// Stays null for every locale not listed, which the final return turns into the key.
		String value = null;
		if (strLang.equalsIgnoreCase("es_ES")) {
			value = getStringsForES(key);
		} 
		else if (strLang.equalsIgnoreCase("ja_JP")) {
			value = getStringsForJA(key);
		}
		else if (strLang.equalsIgnoreCase("pt_BR")){
			value = getStringsForPT(key);
		}
		else if (strLang.equalsIgnoreCase("zh_CN")){
			value = getStringsForZH(key);
		}
		else if (strLang.equalsIgnoreCase("zh_TW")){
			value = getStringsForTW(key);
		}
		else if(strLang.equalsIgnoreCase("de_DE")){
			value = getStringsForDE(key);
		}
		else if(strLang.equalsIgnoreCase("fr_FR")){
			value = getStringsForFR(key);
		}
		else if(strLang.equalsIgnoreCase("nl_NL")){
			value = getStringsForNL(key);
		}
		else if(strLang.equalsIgnoreCase("ru_RU")){
			value = getStringsForRU(key);
		}
		else if(strLang.equalsIgnoreCase("ar_EG")){
			value = getStringsForAR(key);
		}
		
		// An empty translation is treated like a missing one; for example, "Password" under
		// "de_DE" yields "Passwort", but under "it_IT" it yields "Password".
		return (value == null || value.isEmpty()) ? key : value;
	}
	
	/**
	 * Each row holds the English key at index 0 and its translation at index 1; every language
	 * table uses the same keys in the same order.
	 */
	static String[][] esTable = new String[][] {
		new String[] {"Welcome", "Bienvenido"},
		new String[] {"Basic settings", "Configuración básica"},
		new String[] {"Start in %1$ds", "Inicio en %1$d segundos"},
		new String[] {"Login failed", "Registro falló"},
		new String[] {"Password is not correct", "Contraseña incorrecta"},
		new String[] {"Password", "Contraseña"},
	};
	/**
	 * Linear scan with equalsIgnoreCase, so the first row whose key matches wins and "welcome"
	 * finds the "Welcome" row; a null key never matches.
	 */
	private static String getStringsForES(String key) {
		for (String[] pair : esTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	static String[][] jaTable = new String[][] {
		new String[] {"Welcome", "ようこそ"},
		new String[] {"Basic settings", "基本設定"},
		new String[] {"Start in %1$ds", "%1$d秒後に開始"},
		new String[] {"Login failed", "ログインに失敗しました"},
		new String[] {"Password is not correct", "パスワードが正しくありません"},
		new String[] {"Password", "パスワード"},
	};
	private static String getStringsForJA(String key) {
		for (String[] pair : jaTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	/**
	 * Used only for the "pt_BR" locale; a "pt_PT" device falls back to the English key.
	 */
	static String[][] ptTable = new String[][] {
		new String[] {"Welcome", "Bem-vindo"},
		new String[] {"Basic settings", "Configurações Básicas"},
		new String[] {"Start in %1$ds", "Começar em %1$d segundos"},
		new String[] {"Login failed", "Registro falhou"},
		new String[] {"Password is not correct", "Senha incorrecta"},
		new String[] {"Password", "Senha"},
	};
	private static String getStringsForPT(String key) {
		for (String[] pair : ptTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	/**
	 * Serves the "zh_CN" locale, while twTable below serves "zh_TW"; the two differ in script.
	 */
	static String[][] cnTable = new String[][] {
		new String[] {"Welcome", "欢迎"},
		new String[] {"Basic settings", "基本设置"},
		new String[] {"Start in %1$ds", "%1$d秒后开始"},
		new String[] {"Login failed", "登录失败"},
		new String[] {"Password is not correct", "密码错误"},
		new String[] {"Password", "密码"},
	};
	private static String getStringsForZH(String key) {
		for (String[] pair : cnTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	static String[][] twTable = new String[][] {
		new String[] {"Welcome", "歡迎"},
		new String[] {"Basic settings", "基本設定"},
		new String[] {"Start in %1$ds", "%1$d秒後開始"},
		new String[] {"Login failed", "登入失敗"},
		new String[] {"Password is not correct", "密碼錯誤"},
		new String[] {"Password", "密碼"},
	};
	private static String getStringsForTW(String key) {
		for (String[] pair : twTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	static String[][] deTable = new String[][] {
		new String[] {"Welcome", "Willkommen"},
		new String[] {"Basic settings", "Grundeinstellungen"},
		new String[] {"Start in %1$ds", "Beginnt in %1$d Sek."},
		new String[] {"Login failed", "Anmeldung fehlgeschlagen"},
		new String[] {"Password is not correct", "Das Passwort ist nicht korrekt"},
		new String[] {"Password", "Passwort"},
	};
	
	private static String getStringsForDE(String key) {
		for (String[] pair : deTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	static String[][] frTable = new String[][] {
		new String[] {"Welcome", "Bienvenue"},
		new String[] {"Basic settings", "Réglages de base"},
		new String[] {"Start in %1$ds", "Commence dans %1$d s"},
		new String[] {"Login failed", "Connexion échouée"},
		new String[] {"Password is not correct", "Le mot de passe est incorrect"},
		new String[] {"Password", "Mot de passe"},
	};
	private static String getStringsForFR(String key) {
		for (String[] pair : frTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	static String[][] nlTable = new String[][] {
		new String[] {"Welcome", "Welkom"},
		new String[] {"Basic settings", "Basisinstellingen"},
		new String[] {"Start in %1$ds", "Start i %1$ds"},
		new String[] {"Login failed", "Inloggen mislukt"},
		new String[] {"Password is not correct", "Wachtwoord is niet correct"},
		new String[] {"Password", "Wachtwoord"},
	};
	private static String getStringsForNL(String key) {
		for (String[] pair : nlTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	static String[][] ruTable = new String[][] {
		new String[] {"Welcome", "Добро пожаловать"},
		new String[] {"Basic settings", "Осн. настройки"},
		new String[] {"Start in %1$ds", "Старт через %1$d сек."},
		new String[] {"Login failed", "Авторизация неудачна"},
		new String[] {"Password is not correct", "Неправильный пароль"},
		new String[] {"Password", "Пароль"},
	};
	
	private static String getStringsForRU(String key) {
		for (String[] pair : ruTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
	/**
	 * Used only for the "ar_EG" locale; other Arabic regions get the English key.
	 */
	static String[][] arTable = new String[][] {
		new String[] {"Welcome", "مرحبًا"},
		new String[] {"Basic settings", "الإعدادات الأساسية"},
		new String[] {"Start in %1$ds", "البدء في %1$d ثانية"},
		new String[] {"Login failed", "فشل تسجيل الدخول"},
		new String[] {"Password is not correct", "كلمة المرور غير صحيحة"},
		new String[] {"Password", "كلمة المرور"},
	};
	/**
	 * Same scan as the other lookups, returning null when no row matches so getString can fall
	 * back to the key.
	 */
	private static String getStringsForAR(String key) {
		for (String[] pair : arTable) {
			if (pair[0].equalsIgnoreCase(key))
				return pair[1];
		}
		return null;
	}
	
}
