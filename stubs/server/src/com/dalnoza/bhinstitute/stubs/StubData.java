package com.dalnoza.bhinstitute.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The stub server's data (a replacement for the app's servers, for Robolectric runs): the users,
 * courses and products read from the data folder (stubs/server/data), and the store folder that
 * keeps what is uploaded.
 */
final class StubData {

    static final class User {
        String name, password, company, keep;
        final Map<String, String> settings = new LinkedHashMap<>();
        final List<Element> hotspots = new ArrayList<>();
        final List<Element> subscriptions = new ArrayList<>();
    }

    static final class Course {
        String id, name, layout;
        File folder;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Course> courses = new LinkedHashMap<>();
    final Map<String, Element> products = new LinkedHashMap<>();
    final File store;
    private final AtomicInteger sequence = new AtomicInteger();

    StubData(File data, File store) throws Exception {
        this.store = store;
        for (Element e : children(read(new File(data, "users.xml")), "user")) {
            User user = new User();
            user.name = e.getAttribute("name");
            user.password = e.getAttribute("password");
            user.company = e.getAttribute("company");
            user.keep = e.getAttribute("keep");
            for (Element settings : children(e, "mobilesetting")) {
                for (Element setting : children(settings, null)) {
                    user.settings.put(setting.getTagName(), setting.getTextContent().trim());
                }
            }
            user.hotspots.addAll(children(e, "hotspot"));
            user.subscriptions.addAll(children(e, "subscription"));
            users.put(user.name, user);
        }
        for (Element e : children(read(new File(data, "courses.xml")), "course")) {
            Course course = new Course();
            course.id = e.getAttribute("id");
            course.name = e.getAttribute("name");
            course.layout = e.getAttribute("layout");
            course.folder = new File(data, "courses/" + course.id);
            courses.put(course.id, course);
        }
        for (Element e : children(read(new File(data, "products.xml")), "product")) {
            products.put(e.getAttribute("code"), e);
        }
    }

    /** "Success" for a user of that company with that password, otherwise what is wrong. */
    String check(String user, String password, String company) {
        User u = users.get(user);
        if (u == null) {
            return "InvalidUser";
        } else if (!u.password.equals(password)) {
            return "InvalidPassword";
        } else if (!u.company.equals(company)) {
            return "InvalidCompany";
        }
        return "Success";
    }

    /** The user when the key "U|P|C..." names one with the right password and company, else null. */
    User user(String[] key) {
        return key.length >= 3 && "Success".equals(check(key[0], key[1], key[2])) ? users.get(key[0]) : null;
    }

    /** The course's folder as a zip: its files with paths relative to the folder. */
    byte[] zip(Course course) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, course.folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** Keeps an upload as store/area/<n>-name (and the text beside it, if any); returns the file. */
    File keep(String area, String name, byte[] content, String text) throws IOException {
        File folder = new File(store, area);
        folder.mkdirs();
        String safe = new File(name == null || name.isEmpty() ? "upload" : name).getName()
                .replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(folder, System.currentTimeMillis() + "-" + sequence.incrementAndGet() + "-" + safe);
        Files.write(file.toPath(), content);
        if (text != null) {
            Files.write(new File(folder, file.getName() + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static Element read(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(file).getDocumentElement();
    }

    /** The child elements of parent with that tag name (all of them for null). */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
