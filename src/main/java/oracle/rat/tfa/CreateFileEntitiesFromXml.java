/*
 * Parses an XML inventory into FileEntity objects, one per "file" element, in document order. The
 * constructor parses the file eagerly, and getFileEntities returns the resulting list. For each
 * entry, the first text node of each child element is read and converted to the field type. Dates
 * use an English "EEE MMM dd HH:mm:ss zzz yyyy" pattern, and numbers use Long or Integer. A parser
 * or I/O failure is printed and leaves whatever list was built so far.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.entity.FileEntity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * set all FileEntities from xml file.
 */
public class CreateFileEntitiesFromXml {

  /** The file entities. */
  private List<FileEntity> fileEntities;

  /**
   * Instantiates a new creates the file entities from xml.
   *
   * @param fileName the file name
   */
  public CreateFileEntitiesFromXml(String fileName) {
    setup(fileName);
  }

  /**
   * Setup.
   *
   * @param fileName the file name
   */
  private void setup(String fileName) {

    DocumentBuilderFactory dbFactory;
    DocumentBuilder dBuilder;
    Document doc;
    Element element;

    try {
      // The English locale lets weekday and month names parse the same way whatever the default
      // locale is.
      DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

      // The list is created before parsing starts, so a failed parse leaves getFileEntities
      // returning an empty list rather than null.
      fileEntities = new ArrayList<FileEntity>();

      String directory =
        fileName;

      File file = new File(directory);
      dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setValidating(false);
      // With DOCTYPE declarations disallowed, any document containing one fails with SAXException
      // before any entity is added.
      dbFactory.setFeature(
          "http://apache.org/xml/features/disallow-doctype-decl",
          true);
      dBuilder = dbFactory.newDocumentBuilder();

      doc = dBuilder.parse(file);
      // Normalizing merges adjacent text nodes, so item(0) below holds each element's full text.
      doc.getDocumentElement().normalize();

      NodeList nList = doc.getElementsByTagName("file");
      FileEntity fileEntity;
      for (int i = 0; i < nList.getLength(); i++) {
        fileEntity = new FileEntity();
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          element = (Element) nNode;
          Element e = (Element) element.getElementsByTagName(
              "file_name").item(0);
          // The full path is stored as the file name, and the short name is its last segment; for
          // example, "/a/b/alert.log" gives "alert.log".
          String str = e.getChildNodes().item(0).getNodeValue();

          fileEntity.setFileName(str);
          String shortName = new File(str).getName();
          fileEntity.setShortName(shortName);

          String ft = (element.getElementsByTagName("file_type").item(
              0)).getChildNodes().item(0).getNodeValue();

          // The literal text "null" marks a missing file type, and the field is then left unset.
          if (!ft.equals("null")) {
            fileEntity.setFileType(ft);
          }

          String s = (element.getElementsByTagName("size").item(
              0)).getChildNodes().item(0).getNodeValue();
          // Size, lines and the sampling fields are parsed directly. A non-numeric value throws
          // NumberFormatException, which the catches below do not handle, so the constructor
          // fails.
          fileEntity.setFileSize(new Long(s));

          NodeList db =
            (element.getElementsByTagName("database").item(
                0)).getChildNodes();
          // Database and instance may be empty elements, so they are set only when a text node
          // exists.
          if (db != null && db.item(0) != null) {
            fileEntity.setDatabase(db.item(0).getNodeValue());
          }

          String c = (element.getElementsByTagName("cluster").item(
              0)).getChildNodes().item(0).getNodeValue();
          fileEntity.setCluster(c);

          NodeList inst =
            (element.getElementsByTagName("instance").item(
                0)).getChildNodes();
          if (inst != null && inst.item(0) != null) {
            fileEntity.setInstance(inst.item(0).getNodeValue());
          }

          String cmp =
            (element.getElementsByTagName("component").item(
                0)).getChildNodes().item(0).getNodeValue();
          fileEntity.setComponent(cmp);

          String bd =
            (element.getElementsByTagName("base_directory").item(
                0)).getChildNodes().item(0).getNodeValue();
          fileEntity.setBaseDirectory(bd);

          String lm =
            (element.getElementsByTagName("last_modified").item(
                0)).getChildNodes().item(0).getNodeValue();
          // An unparseable last_modified is printed and left unset, and the entry is still
          // processed.
          try {
            fileEntity.setLastModified(df.parse(lm));
          } catch (ParseException e2) {
            e2.printStackTrace();
          }

          String h =
            (element.getElementsByTagName("hostname").item(
                0)).getChildNodes().item(0).getNodeValue();
          fileEntity.setHostName(h);

          String l =
            ((element.getElementsByTagName("lines")).item(
                0)).getChildNodes().item(0).getNodeValue();
          // Only the line count is trimmed before parsing, for example " 120 " gives 120.
          l = l.trim();

          fileEntity.setNumberOfLines(new Integer(l));

          String fts =
            ((element.getElementsByTagName("first_timestamp")).item(
                0)).getChildNodes().item(0).getNodeValue();

          try {
            // First and last timestamps use the same "null" marker as the file type and are
            // skipped when it appears.
            if (!fts.equals("null")) {
              fileEntity.setFirstTimestamp(df.parse(fts));
            }
          } catch (ParseException e1) {
            e1.printStackTrace();
          }

          String lts =
            (element.getElementsByTagName("last_timestamp").item(
                0)).getChildNodes().item(0).getNodeValue();

          try {
            if (!lts.equals("null")) {
              fileEntity.setLastTimestamp(df.parse(lts));
            }
          } catch (ParseException e1) {
            e1.printStackTrace();
          }

          s =
              ((element.getElementsByTagName("sampling_rows_first")).item(
                  0)).getChildNodes().item(0).getNodeValue();
          fileEntity.setSamplingRowNumberFirst(new Integer(s));

          s =
            (element.getElementsByTagName("sampling_rows_last")).item(
                0).getChildNodes().item(0).getNodeValue();
          fileEntity.setSamplingRowNumberLast(new Integer(s));

          String dp =
            (element.getElementsByTagName("date_pattern").item(
                0)).getChildNodes().item(0).getNodeValue();
          fileEntity.setDatePattern(dp);

          s =
            (element.getElementsByTagName("sample_size").item(
                0)).getChildNodes().item(0).getNodeValue();
          fileEntity.setSamplingSize(new Integer(s));

        }
        // Each matched node adds one entity, so list order follows document order.
        fileEntities.add(fileEntity);
      }

    } catch (ParserConfigurationException e) {
      // Entities added before the failure stay in the list.
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // Only for testing
  public static void main(String[] args) {
    // Reads a fixed local path and prints each parsed entity's details.
    CreateFileEntitiesFromXml cfe =
      new CreateFileEntitiesFromXml("C:\\JDeveloper\\mywork\\inventory.xml");
    List<FileEntity> ls = cfe.getFileEntities();
    for (FileEntity entity : ls) {
      entity.printFileDetails();
    }
  }

  /**
   * Gets the file entities.
   *
   * @return the file entities
   */
  public List<FileEntity> getFileEntities() {
    // The internal list itself is returned, so changes made by the caller are visible here.
    return fileEntities;
  }

}
