/*
 * Serves two kinds of request from data read once by start() and then changed only in memory,
 * always with status 200. XML lookups match each Prescription_Number by number and StoreNumber,
 * then answer with the patient's name or a Lookup_Error. A security code of the form user=<name>,
 * naming a known user, passes any patient's check. JSON transactions, named by the path after
 * /json/, register devices or change a user's claimed patients, pharmacy or account. lookup, json
 * and claimedPatientIds share one lock, so a test reading a user's claims never sees a request's
 * changes half made.
 */
package pharmacyserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the pharmacy's server, which can't be had here: answers XMLTrans.aspx lookups and
 * the json/ transactions on localhost:8383 from the data in stubs/pharmacy-data.json, kept and
 * changed in memory.
 */
public class PharmacyServer {
    static class Patient { int Id; String Name; String Phone; String SecurityCode; }
    static class Prescription { String Number; String StoreNumber; int PatientId; }
    static class User { String Username; String Password; List<Integer> ClaimedPatientIds; }
    static class Data { List<String> Pharmacies; List<Patient> Patients; List<Prescription> Prescriptions; List<User> Users; }

    private final HttpServer server;
    private final Data data;
    private final Set<String> devices = new HashSet<>();

    private PharmacyServer(Data data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", 8383), 0);
        server.createContext("/XMLTrans.aspx", ex -> answer(ex, lookup(body(ex))));
        server.createContext("/json/", ex -> answer(ex, json(ex.getRequestURI().getPath().substring(6), body(ex))));
    }

    /** Starts a server with fresh data from the data file. */
    public static PharmacyServer start() throws IOException {
        try (Reader in = new FileReader("stubs/pharmacy-data.json")) {
            PharmacyServer s = new PharmacyServer(new Gson().fromJson(in, Data.class));
            s.server.start();
            return s;
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The patients a user has claimed, or null for an unknown user. */
    public synchronized List<Integer> claimedPatientIds(String username) {
        User u = user(username);
        return u == null ? null : u.ClaimedPatientIds;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String lookup(String request) {
        Element req;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
            req = doc.getDocumentElement();
        } catch (Exception e) {
            return error("Malformed request");
        }
        String pharmNo = text(req, "Pharmacy_Number");
        if (!data.Pharmacies.contains(pharmNo)) return error("Pharmacy " + pharmNo + " was not found");
        StringBuilder resp = new StringBuilder("<Lookup_Resp><Pharmacy><Pharmacy_Number>")
                .append(esc(pharmNo)).append("</Pharmacy_Number></Pharmacy>");
        String secCode = text(req, "SecurityCode");
        NodeList numbers = req.getElementsByTagName("Prescription_Number");
        for (int i = 0; i < numbers.getLength(); i++) {
            Element num = (Element) numbers.item(i);
            Prescription rx = prescription(num.getTextContent(), num.getAttribute("StoreNumber"));
            Patient pat = rx == null ? null : patient(rx.PatientId);
            resp.append("<Prescription><Prescription_Number>").append(esc(num.getTextContent())).append("</Prescription_Number>");
            if (pat == null) {
                resp.append("<Lookup_Error>Prescription not found</Lookup_Error>");
            } else if (!pat.SecurityCode.equals(secCode) && (secCode == null || !secCode.startsWith("user=") || user(secCode.substring(5)) == null)) {
                resp.append("<Lookup_Error>Security code does not match</Lookup_Error>");
            } else {
                resp.append("<Patient_Name>").append(esc(pat.Name)).append("</Patient_Name>");
            }
            resp.append("</Prescription>");
        }
        return resp.append("</Lookup_Resp>").toString();
    }

    private synchronized String json(String transaction, String request) {
        JsonObject req = JsonParser.parseString(request).getAsJsonObject();
        JsonObject resp = new JsonObject();
        if (transaction.equals("RegisterDeviceRequest")) {
            String id = req.has("DeviceId") ? req.get("DeviceId").getAsString() : "";
            if (id.isEmpty()) id = UUID.randomUUID().toString();
            devices.add(id);
            resp.addProperty("DeviceId", id);
            resp.addProperty("IsSuccess", true);
            return resp.toString();
        }
        User user = user(req.get("Username").getAsString());
        resp.addProperty("IsSuccess", user != null);
        if (user == null) {
            resp.addProperty("Error", "UserNotFound");
        } else if (transaction.equals("AddProfileRequest")) {
            String store = req.get("PharmacyNumber").getAsString();
            Prescription rx = prescription(req.get("PrescriptionNumber").getAsString(), store);
            if (rx == null) {
                resp.addProperty("IsSuccess", false);
                resp.addProperty("Error", "RxNotFound");
            } else {
                if (!user.ClaimedPatientIds.contains(rx.PatientId)) user.ClaimedPatientIds.add(rx.PatientId);
                resp.add("Profile", profile(patient(rx.PatientId), store));
            }
        } else if (transaction.equals("ChangeUserPharmacyRequest")) {
            String store = req.get("NewPharmacyNumber").getAsString();
            if (!data.Pharmacies.contains(store)) {
                resp.addProperty("IsSuccess", false);
                resp.addProperty("Error", "PharmacyNotFound");
            } else {
                JsonArray profiles = new JsonArray();
                for (int id : user.ClaimedPatientIds) profiles.add(profile(patient(id), store));
                resp.add("Profiles", profiles);
                resp.add("OtherPrescriptions", new JsonArray());
            }
        } else if (transaction.equals("RemoveProfileRequest")) {
            user.ClaimedPatientIds.remove(Integer.valueOf(req.get("PatientId").getAsInt()));
        } else if (transaction.equals("DeleteAccountRequest")) {
            if (user.Password.equals(req.get("Password").getAsString())) {
                data.Users.remove(user);
            } else {
                resp.addProperty("IsSuccess", false);
                resp.addProperty("Error", "The password is not correct");
            }
        }
        return resp.toString();
    }

    private JsonObject profile(Patient pat, String store) {
        JsonObject patient = new JsonObject();
        patient.addProperty("Id", pat.Id);
        patient.addProperty("Name", pat.Name);
        patient.addProperty("Phone", pat.Phone);
        JsonArray rxs = new JsonArray();
        for (Prescription rx : data.Prescriptions) {
            if (rx.PatientId == pat.Id && rx.StoreNumber.equals(store)) {
                JsonObject r = new JsonObject();
                r.addProperty("RxNumber", rx.Number);
                r.addProperty("OrigRxNumber", rx.Number);
                r.addProperty("PharmacyNumber", store);
                r.addProperty("PatientName", pat.Name);
                rxs.add(r);
            }
        }
        JsonObject prof = new JsonObject();
        prof.add("Patient", patient);
        prof.add("Prescriptions", rxs);
        return prof;
    }

    private Prescription prescription(String number, String store) {
        for (Prescription rx : data.Prescriptions) {
            if (rx.Number.equals(number) && rx.StoreNumber.equals(store)) return rx;
        }
        return null;
    }

    private Patient patient(int id) {
        for (Patient p : data.Patients) {
            if (p.Id == id) return p;
        }
        return null;
    }

    private User user(String username) {
        for (User u : data.Users) {
            if (u.Username.equals(username)) return u;
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    private static String error(String text) {
        return "<Lookup_Resp><Error_Code>10001</Error_Code><Error_Text>" + esc(text) + "</Error_Text></Lookup_Resp>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
