/*
 * Turns a web image URL into client textures under a caller-chosen cache key, handling both single
 * images and animated GIFs. Callers poll getOrLoadTexture, which returns null until a texture is
 * ready. The first poll marks the key pending and starts a background load that tries the disk
 * cache first and then an HTTP download. decodeAndRegister rebuilds each GIF frame on a full-size
 * canvas and then passes the frames to the client thread. That thread registers one texture per
 * frame, stores the result in ANIMATED_CACHE and clears the pending mark, so the cache and the
 * pending set are shared by the calling, worker, HTTP and client threads.
 */
package com.solritec.itemdatabase.data;

import com.mojang.blaze3d.platform.NativeImage;
import com.solritec.itemdatabase.ItemDatabase;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextureDownloader {

    /**
     * One client serves every download; its 10 second limit covers only opening the connection,
     * while each request has its own 12 second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    // Persistent local disk cache folder for any Texture
    private static final Path CACHE_DIR = Paths.get("itemdatabase_cache");

    static {
        // Generate folder on startup
        try {
            // This runs once, when the class loads; CACHE_DIR is relative, so it resolves against
            // the process working directory. If creation fails the error is only logged, later
            // disk writes log warnings, and downloaded bytes are still decoded.
            if (!Files.exists(CACHE_DIR)) {
                Files.createDirectories(CACHE_DIR);
            }
        } catch (Exception e) {
            ItemDatabase.LOGGER.error("[ItemDatabase] Failed to create texture cache folder", e);
        }
    }

    // In-memory lookup table storing: cacheKey -> AnimatedTexture metadata
    private static final Map<String, AnimatedTexture> ANIMATED_CACHE = new ConcurrentHashMap<>();
    // Prevent duplicate downloading threads
    private static final Set<String> PENDING_DOWNLOADS = Collections.synchronizedSet(new HashSet<>());

    // Returns the cached texture info (frames, size), or null if not loaded yet
    public static AnimatedTexture getTextureInfo(String cacheKey) {
        // This only reads the cache and never starts a load, so it stays null until the client
        // thread has finished registering the frames.
        return ANIMATED_CACHE.get(cacheKey);
    }

    /**
     * Universal loader supporting static/animated web sources
     * @param url Web asset URL (.png or .gif)
     * @param cacheKey Unique key for the texture
     */
    public static Identifier getOrLoadTexture(String url, String cacheKey) {
        // A blank URL returns before the pending set is touched, so it never starts a load.
        if (url == null || url.isBlank()) return null;

        // If loaded & registered, return frame identifier
        AnimatedTexture anim = ANIMATED_CACHE.get(cacheKey);
        // Once a key is cached the URL is no longer read, so the same key with a different URL
        // keeps the first texture.
        if (anim != null) {
            return anim.getCurrentFrameIdentifier();
        }

        // If not found, trigger download once
        if (PENDING_DOWNLOADS.add(cacheKey)) {
            loadOrDownloadAsync(url, cacheKey);
        }
        return null;
    }

    private static void loadOrDownloadAsync(String url, String cacheKey) {
        CompletableFuture.runAsync(() -> {
            // The format is chosen only from the URL suffix, ignoring case, so "a.GIF" is a GIF
            // but "a.gif?v=2" is decoded as a static image.
            boolean isGif = url.toLowerCase().endsWith(".gif");
            // Every character outside letters, digits, '_' and '-' becomes '_', so "mod:stone/1"
            // becomes "mod_stone_1.png"; keys such as "a:b" and "a/b" share one file.
            String fileName = cacheKey.replaceAll("[^a-zA-Z0-9_-]", "_") + (isGif ? ".gif" : ".png");
            Path localFile = CACHE_DIR.resolve(fileName);

            // 1. Check Disk
            if (Files.exists(localFile)) {
                try {
                    byte[] bytes = Files.readAllBytes(localFile);
                    // A cached file that does not decode is downloaded again below.
                    if (bytes.length > 0 && decodeAndRegister(bytes, cacheKey, isGif)) {
                        return; 
                    }
                } catch (Exception e) {
                    // A read error is only logged, and control falls through to the download
                    // below.
                    ItemDatabase.LOGGER.warn("[ItemDatabase] Failed reading disk cache for {}", cacheKey, e);
                }
            }

            // 2. Download if missing on Disk
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "Mozilla/5.0")
                    .timeout(Duration.ofSeconds(12))
                    .GET()
                    .build();

            // sendAsync returns at once, so this worker task ends before the response arrives. The
            // outer exceptionally handler therefore sees only earlier failures, such as URI.create
            // rejecting a malformed URL.
            CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                    .thenAccept(response -> {
                        // The default client does not follow redirects, so a 301 or 302 counts as
                        // a failed download here.
                        if (response.statusCode() == 200) {
                            byte[] body = response.body();
                            
                            // Save raw asset to Disk
                            try {
                                // The body is saved before it is decoded, so an undecodable file
                                // can be left on disk; a later load reads it, fails to decode it
                                // and downloads again.
                                Files.write(localFile, body);
                            } catch (Exception e) {
                                ItemDatabase.LOGGER.warn("[ItemDatabase] Failed writing to disk cache: {}", localFile, e);
                            }

                            // Decode & Register texture
                            if (!decodeAndRegister(body, cacheKey, isGif)) {
                                PENDING_DOWNLOADS.remove(cacheKey);
                            }
                        } else {
                            ItemDatabase.LOGGER.warn("[ItemDatabase] Failed download: {} status={}", url, response.statusCode());
                            PENDING_DOWNLOADS.remove(cacheKey);
                        }
                    })
                    .exceptionally(ex -> {
                        ItemDatabase.LOGGER.error("[ItemDatabase] Network exception downloading {}", url, ex);
                        PENDING_DOWNLOADS.remove(cacheKey);
                        return null;
                    });
        }).exceptionally(ex -> {
            ItemDatabase.LOGGER.error("[ItemDatabase] Failed loading texture {}", url, ex);
            PENDING_DOWNLOADS.remove(cacheKey);
            return null;
        });
    }

    /**
     * Returns true once frames are decoded and registration has been queued on the client thread,
     * whatever that registration later does. Returns false when nothing decodes.
     */
    private static boolean decodeAndRegister(byte[] bytes, String cacheKey, boolean isGif) {
        try {
            List<BufferedImage> frames = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            // A value of -1 means the canvas size is not yet known; a static image replaces it
            // with its own size.
            int canvasWidth = -1;
            int canvasHeight = -1;

            if (isGif) {
                // With no GIF reader, frames stays empty and the static decode below handles the
                // bytes.
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                        // The second argument lets the reader seek back, which getNumImages(true)
                        // needs: it scans the whole stream before frames are read by index.
                        reader.setInput(stream, false);
                        int numFrames = reader.getNumImages(true);

                        // 1. Get universal Stream Metadata (retrieves the true Logical Screen dimensions)
                        try {
                            IIOMetadata streamMeta = reader.getStreamMetadata();
                            if (streamMeta != null) {
                                Node root = streamMeta.getAsTree(streamMeta.getNativeMetadataFormatName());
                                NodeList children = root.getChildNodes();
                                for (int j = 0; j < children.getLength(); j++) {
                                    Node node = children.item(j);
                                    if ("LogicalScreenDescriptor".equalsIgnoreCase(node.getNodeName())) {
                                        NamedNodeMap attr = node.getAttributes();
                                        Node wNode = attr.getNamedItem("logicalScreenWidth");
                                        Node hNode = attr.getNamedItem("logicalScreenHeight");
                                        if (wNode != null) canvasWidth = Integer.parseInt(wNode.getNodeValue());
                                        if (hNode != null) canvasHeight = Integer.parseInt(hNode.getNodeValue());
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ignored) {}

                        // Fallback if stream metadata didn't provide dimensions
                        if (canvasWidth <= 0 || canvasHeight <= 0) {
                            // This fallback uses the first frame's size. If that frame is a
                            // sub-rectangle, later frames are clipped to it.
                            canvasWidth = reader.getWidth(0);
                            canvasHeight = reader.getHeight(0);
                        }

                        // master holds the composited picture across every frame, in the way a GIF
                        // player accumulates frames.
                        BufferedImage master = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D masterGraphics = master.createGraphics();

                        for (int i = 0; i < numFrames; i++) {
                            BufferedImage frameImage = reader.read(i);
                            IIOMetadata metadata = reader.getImageMetadata(i);

                            GifFrameMeta frameMeta = getGifFrameMeta(metadata);
                            String disposal = frameMeta.disposalMethod;

                            BufferedImage backup = null;
                            // The backup is taken before this frame is drawn, so restoring it
                            // later undoes exactly this frame.
                            if ("restoreToPrevious".equalsIgnoreCase(disposal)) {
                                backup = copyImage(master);
                            }

                            // Paste frame using offsets!
                            masterGraphics.drawImage(frameImage, frameMeta.x, frameMeta.y, null);

                            // A copy is required because master keeps changing; storing master
                            // itself would make every frame show the last picture.
                            frames.add(copyImage(master));
                            delays.add(frameMeta.delayMs);

                            // Handle Disposal requirements
                            if ("restoreToBackgroundColor".equalsIgnoreCase(disposal)) {
                                // The frame's rectangle is cleared to transparent rather than
                                // filled with a colour, and SrcOver is restored so the next frame
                                // blends again.
                                masterGraphics.setComposite(AlphaComposite.Clear);
                                masterGraphics.fillRect(frameMeta.x, frameMeta.y, frameImage.getWidth(), frameImage.getHeight());
                                masterGraphics.setComposite(AlphaComposite.SrcOver);
                            } else if ("restoreToPrevious".equalsIgnoreCase(disposal) && backup != null) {
                                // Src makes transparent pixels in the backup replace what is on
                                // the canvas instead of blending with it.
                                masterGraphics.setComposite(AlphaComposite.Src);
                                masterGraphics.drawImage(backup, 0, 0, null);
                                masterGraphics.setComposite(AlphaComposite.SrcOver);
                            }
                        }
                        masterGraphics.dispose();
                    } finally {
                        reader.dispose();
                    }
                }
            }

            // Handle fallback for static image images or corrupted GIF files
            if (frames.isEmpty()) {
                // ImageIO.read returns null when no reader recognises the bytes, and that leads to
                // the false return below.
                BufferedImage staticImg = ImageIO.read(new ByteArrayInputStream(bytes));
                if (staticImg != null) {
                    canvasWidth = staticImg.getWidth();
                    canvasHeight = staticImg.getHeight();
                    frames.add(staticImg);
                    delays.add(100);
                }
            }

            // A failure leaves the key pending: the caller downloads again or frees it.
            if (frames.isEmpty()) {
                return false;
            }

            final int finalWidth = canvasWidth;
            final int finalHeight = canvasHeight;

            // Register frames to Minecraft's Engine on main client thread
            Minecraft.getInstance().execute(() -> {
                try {
                    List<Identifier> identifiers = new ArrayList<>();
                    int totalDuration = 0;

                    for (int i = 0; i < frames.size(); i++) {
                        BufferedImage frame = frames.get(i);
                        // Each frame is encoded as PNG and read back, because NativeImage.read
                        // takes a stream rather than a BufferedImage.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ImageIO.write(frame, "png", baos);

                        NativeImage nativeImage = NativeImage.read(new ByteArrayInputStream(baos.toByteArray()));
                        // For key "Stone", frame 2 becomes "itemdatabase:dynamic/stone_f2". Keys
                        // that differ only in case share these identifiers, even though the cache
                        // keeps them apart.
                        Identifier id = Identifier.fromNamespaceAndPath(
                                "itemdatabase", "dynamic/" + cacheKey.toLowerCase() + "_f" + i);

                        DynamicTexture dynamicTexture = new DynamicTexture(id::toString, nativeImage);

                        Minecraft.getInstance().getTextureManager().register(id, dynamicTexture);

                        identifiers.add(id);
                        // Frame delays of 100, 50 and 100 ms give a totalDuration of 250.
                        totalDuration += delays.get(i);
                    }

                    // The cache is written only after every frame is registered. A failure part
                    // way through leaves the earlier textures registered but no cache entry, so
                    // the next poll retries the load.
                    ANIMATED_CACHE.put(cacheKey, new AnimatedTexture(identifiers, delays, totalDuration, finalWidth, finalHeight));
                } catch (Exception e) {
                    ItemDatabase.LOGGER.error("[ItemDatabase] Failed registering dynamic texture: {}", cacheKey, e);
                } finally {
                    // The pending mark is cleared on success and on failure; after a success,
                    // later polls return from the cache before the pending check.
                    PENDING_DOWNLOADS.remove(cacheKey);
                }
            });
            return true;

        } catch (Exception e) {
            // Any decoding exception, including a GIF reader error, ends here and returns false,
            // so the caller treats it as undecodable.
            ItemDatabase.LOGGER.error("[ItemDatabase] Decoding error: {}", cacheKey, e);
            return false;
        }
    }

    private static BufferedImage copyImage(BufferedImage source) {
        // The copy is always TYPE_INT_ARGB, which also gives decoded frames a common pixel type
        // for compositing.
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return copy;
    }

    private record GifFrameMeta(int delayMs, String disposalMethod, int x, int y) {}

    /**
     * Falls back to 100 ms, disposal "none" and offset (0, 0) when the metadata is null or lacks a
     * node or attribute.
     */
    private static GifFrameMeta getGifFrameMeta(IIOMetadata metadata) {
        int delayMs = 100;
        String disposalMethod = "none";
        int x = 0;
        int y = 0;
        if (metadata == null) return new GifFrameMeta(delayMs, disposalMethod, x, y);

        try {
            String format = metadata.getNativeMetadataFormatName();
            Node root = metadata.getAsTree(format);
            NodeList children = root.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if ("GraphicControlExtension".equalsIgnoreCase(node.getNodeName())) {
                    NamedNodeMap attr = node.getAttributes();
                    Node delayNode = attr.getNamedItem("delayTime");
                    if (delayNode != null) {
                        // GIF delays are in hundredths of a second, so 5 gives 50 ms. A delay of 0
                        // keeps the 100 ms default.
                        int delayHundredths = Integer.parseInt(delayNode.getNodeValue());
                        if (delayHundredths > 0) {
                            delayMs = delayHundredths * 10;
                        }
                    }
                    Node disposalNode = attr.getNamedItem("disposalMethod");
                    if (disposalNode != null) {
                        disposalMethod = disposalNode.getNodeValue();
                    }
                } else if ("ImageDescriptor".equalsIgnoreCase(node.getNodeName())) {
                    NamedNodeMap attr = node.getAttributes();
                    Node leftNode = attr.getNamedItem("imageLeftPosition");
                    Node topNode = attr.getNamedItem("imageTopPosition");
                    if (leftNode != null) x = Integer.parseInt(leftNode.getNodeValue());
                    if (topNode != null) y = Integer.parseInt(topNode.getNodeValue());
                }
            }
        } catch (Exception ignored) {
        }
        // Delays below 20 ms are raised to 20, so a delay of 1 gives 10 ms and then 20 ms.
        return new GifFrameMeta(Math.max(20, delayMs), disposalMethod, x, y);
    }
}
