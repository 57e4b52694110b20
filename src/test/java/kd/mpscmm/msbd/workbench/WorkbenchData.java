package kd.mpscmm.msbd.workbench;

import com.alibaba.fastjson.JSON;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

/**
 * Input for the workbench tests: pictures with text and the other apps' entities and data
 * the OCR bill creation reads (declared per run from src/test/resources/ocrrun/, as they are the run's input).
 */
public final class WorkbenchData {

    private WorkbenchData() {
    }

    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A PNG picture with these lines of black text on white. */
    public static byte[] picture(String... lines) {
        // Each line gets 60 px of height, plus 40 px of margin. Two lines give 900 x 160 and six
        // give 900 x 400, the sizes the review form's viewer tests expect.
        BufferedImage img = new BufferedImage(900, 60 * lines.length + 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        // These pictures are read back through OCR, so a change to the font, size or antialiasing
        // can change the recognized text the tests assert.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
        for (int i = 0; i < lines.length; i++) {
            // The baseline of line i sits at 60 + 60*i, so 32 px lines never overlap.
            g.drawString(lines[i], 20, 60 + 60 * i);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Puts the bytes in the temporary file cache, as an upload does; returns the url. */
    public static String upload(byte[] bytes) {
        // The url comes from the temporary file cache, which is why the scanner's result urls
        // start with "tempfile/".
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("receipt.png",
                new ByteArrayInputStream(bytes), 30);
    }

    /** Declares the other apps' entities of the OCR runs. */
    public static void declareEntities() {
        // These are the entities the JSON files under /ocrrun/ describe. A missing resource leaves
        // in null and fails on read with a NullPointerException.
        for (String id : new String[] {"pm_purorderbill", "im_purreceivebill", "bd_materialinventoryinfo",
            "bd_material", "bd_measureunitconv"}) {
            try (InputStream in = WorkbenchData.class.getResourceAsStream("/ocrrun/" + id + ".json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Bytes are collected until read gives -1 and decoded only at the end, so a UTF-8
                // character split across buffers stays whole.
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                // The declaration must happen before any save of these ids, because save looks up
                // the entity type.
                Store.declare(id, JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Units kg (11, base of M-01), pcs (12, base of M-02), g (13), t (14, converts to nothing); materials M-01
     * (31, no lots) and M-02 (32, lots), a disabled material named Bolt (33); warehouses WH1 (51), WH2 (52), WH3
     * (53); organisation 1 whose available warehouses are WH1 and WH2; kg = 1000 g for M-01. */
    public static void baseData() {
        // Must run first: several saves below use entities that only this declares.
        declareEntities();
        save("bd_measureunits", "{id:11,number:'kg',name:'Kilogram',precision:3,enable:'1'}");
        save("bd_measureunits", "{id:12,number:'pcs',name:'Piece',precision:0,enable:'1'}");
        save("bd_measureunits", "{id:13,number:'g',name:'Gram',precision:0,enable:'1'}");
        save("bd_measureunits", "{id:14,number:'t',name:'Ton',precision:3,enable:'1'}");
        save("bd_currency", "{id:21,number:'CNY',priceprecision:4,amtprecision:2}");
        save("bd_material", "{id:31,number:'M-01',name:'Bolt',enable:'1',baseunit:11}");
        save("bd_material", "{id:32,number:'M-02',name:'Nut',enable:'1',baseunit:12}");
        // This material has the same name as M-01 but is disabled, so a match by the name "Bolt"
        // must find only M-01 (31).
        save("bd_material", "{id:33,number:'M-99',name:'Bolt',enable:'0',baseunit:12}");
        save("bd_materialinventoryinfo", "{id:41,masterid:31,enablelot:false}");
        save("bd_materialinventoryinfo", "{id:42,masterid:32,enablelot:true}");
        save("bd_warehouse", "{id:51,number:'WH1',name:'Main',enable:'1'}");
        save("bd_warehouse", "{id:52,number:'WH2',name:'Side',enable:'1'}");
        save("bd_warehouse", "{id:53,number:'WH3',name:'Far',enable:'1'}");
        save("bos_org", "{id:1,number:'O1',name:'Plant'}");
        save("im_warehousesetup", "{org:1,warehouse:51,startstatus:'B'}");
        save("im_warehousesetup", "{org:1,warehouse:52,startstatus:'B'}");
        // WH3's start status is A, unlike B for WH1 and WH2, and it is the one warehouse not
        // available to organisation 1.
        save("im_warehousesetup", "{org:1,warehouse:53,startstatus:'A'}");
        // 1 kg = 1000 g for M-01, so 500 g becomes a base quantity of 0.5 kg.
        save("bd_measureunitconv", "{material:31,srcunit:11,desunit:13,numerator:1000,denominator:1}");
    }
}
