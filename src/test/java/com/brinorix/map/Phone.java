/*
 * Builds a phone for the tests: a temporary card with a data folder, and a temporary store folder
 * served by StoreServer. The constructor writes the two version lists, YFnavi.config for the app,
 * resources, skin and base data and District.config for the cities, and each list entry points to
 * a zip made by zip() whose attributes give its packed and unpacked size. installed() then puts on
 * the card the files those zips would have installed, and start() launches MapActivity and waits
 * for it to settle.
 */
package com.brinorix.map;

import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.StoreServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: a phone with a card, and the store stand-in with version lists and packages made here. */
class Phone {
	/**
	 * The temporary card root; the data folder lives under it.
	 */
	final File card;
	/**
	 * The data folder on the card, as returned by Device.card; installed() writes beneath it.
	 */
	final File cynavi;
	/**
	 * Root of the store; configs go under the config bucket and packages under data/.
	 */
	final File store;
	StoreServer server;

	/** apk, res, skin and base data "0" in group cynavi; 北京(北京, hot), 广东(广州 hot, 深圳). */
	Phone(String apkVersion, String cityVersion) throws Exception {
		// Device.phone() comes after the card is in place.
		card = Files.createTempDirectory("card").toFile();
		cynavi = Device.card(card, 1 << 20);
		Device.phone();
		store = Files.createTempDirectory("store").toFile();
		String v = cityVersion.replace('.', '_');
		write(OSSUtils.CONFIG_BUCKET + "/YFnavi.config", "<YFnavi><nav>"
				+ "<info name=\"android\" version=\"" + apkVersion + "\" " + zip("YFnavi.apk", "classes.dex") + "/>"
				+ "<res des=\"资源\" version=\"3.0.0.2\" " + zip("res.zip", "res/", "res/version.dat") + "/>"
				+ "<skin des=\"皮肤\" version=\"3.0.0.3\" " + zip("skin.zip", "skin/", "skin/version.dat") + "/>"
				+ city("0", "基础数据", 0, cityVersion, "MDB/", "MDB/jichu_0_" + v + ".mdb") + "</nav></YFnavi>");
		write(OSSUtils.CONFIG_BUCKET + "/District.config", "<District><province code=\"11\" name=\"北京\">"
				+ city("1101", "北京", 1, cityVersion, "beijing_1101_" + v + ".mdb")
				+ "</province><province code=\"44\" name=\"广东\">"
				+ city("4401", "广州", 1, cityVersion, "guangzhou_4401_" + v + ".mdb")
				+ city("4403", "深圳", 0, cityVersion, "shenzhen_4403_" + v + ".mdb")
				+ "</province></District>");
		// The server starts last, once both lists and all packages exist.
		server = new StoreServer(store).use();
	}

	/**
	 * Writes the city's zip and returns its attributes inside one self-closing element; hot is
	 * written as given, 0 or 1.
	 */
	private String city(String code, String name, int hot, String version, String... entries) throws Exception {
		return "<city code=\"" + code + "\" name=\"" + name + "\" hot=\"" + hot + "\" version=\"" + version
				+ "\" " + zip("city" + code + ".zip", entries) + "/>";
	}

	/** A package in bucket data: each entry holds its own name (a version.dat its needed version). */
	String zip(String object, String... entries) throws Exception {
		// The store object and the file under data/ share a name, so the object attribute points
		// at this file.
		File file = new File(store, "data/" + object);
		file.getParentFile().mkdirs();
		// Sums the bytes written, while file.length() below is the packed size; a directory entry
		// adds 0.
		long unzipSize = 0;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				byte[] data = content(entry);
				out.write(data);
				unzipSize += data.length;
			}
		}
		return "size=\"" + file.length() + "\" unzipsize=\"" + unzipSize + "\" bucket=\"data\" object=\""
				+ object + "\" date=\"2026-12-01\"";
	}

	/**
	 * Directory entries are empty; other files repeat their name and a newline 40 times, so
	 * beijing_1101_3_1_0_0.mdb holds 25 * 40 = 1000 bytes.
	 */
	private static byte[] content(String entry) throws Exception {
		if (entry.endsWith("/"))
			return new byte[0];
		if (!entry.endsWith("version.dat"))
			return (entry + "\n").repeat(40).getBytes("UTF-8");
		// A version.dat holds the version written by writeUTF, a two-byte length then the text,
		// matching the res and skin versions in the config.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(entry.startsWith("res") ? "3.0.0.2" : "3.0.0.3");
		return bytes.toByteArray();
	}

	void write(String path, String text) throws Exception {
		File file = new File(store, path);
		file.getParentFile().mkdirs();
		// Each config gets a UTF-8 XML declaration in front of the given text.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes("UTF-8"));
	}

	/** Puts on the card what the store's packages install: res, skin and the given map files. */
	Phone installed(String... mdbFiles) throws Exception {
		// Writes the res and skin version files the store's packages carry, so the local versions
		// equal the store's.
		for (String entry : new String[] {"res/version.dat", "skin/version.dat"}) {
			new File(cynavi, entry).getParentFile().mkdirs();
			Files.write(new File(cynavi, entry).toPath(), content(entry));
		}
		// Every given name goes into MDB with content() bytes; the name carries its version in its
		// last four fields.
		for (String name : mdbFiles) {
			new File(cynavi, "MDB").mkdirs();
			Files.write(new File(cynavi, "MDB/" + name).toPath(), content(name));
		}
		return this;
	}

	/** Launches MapActivity as the launcher does (or as navigation does), waits for its data and post. */
	ActivityController<MapActivity> start(boolean fromNavi) throws Exception {
		// The post count is taken before launch, so the second wait only ends on a post made by
		// this start.
		int posts = server.posts.size();
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("FromNavi", fromNavi);
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		MapActivity map = controller.get();
		// Waits until the activity finishes or shows its three tabs, whichever comes first.
		Device.idleUntil(() -> map.isFinishing() || map.getTabHost().getTabWidget().getTabCount() == 3);
		Device.idleUntil(() -> server.posts.size() > posts);
		return controller;
	}
}
