/*
 * Stand-in for the PDF renderer library libpdf_viewer, whose JNI methods are declared by
 * com.melvarex.viewer.core.PDFCore. The maker's library is not available; this one hands the work
 * to MuPDF (Debian's libmupdf-dev), so documents, passwords, pages, drawing, search, text and
 * links are real.
 *
 * State: openFile returns a pointer to a struct pdf_globals, which PDFCore keeps in its field
 * "globals"; every other method finds it there. Each document has its own MuPDF context, and
 * PDFCore calls all of them under its instance lock, so no MuPDF locks are needed. Cookies are
 * plain fz_cookie allocations and touch no context.
 *
 * Units: page units are the page's bounds in points (origin moved to the top-left corner, y
 * downwards), the same units as getPageWidth/getPageHeight.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include <mupdf/fitz.h>

#define MAX_SEARCH_HITS 500

struct pdf_globals {
    fz_context *ctx;
    fz_document *doc;
    fz_page *page;
    int current;
    fz_rect bounds;
};

static jfieldID globals_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "globals", "J");
}

static struct pdf_globals *get_globals(JNIEnv *env, jobject thiz)
{
    return (struct pdf_globals *) (intptr_t) (*env)->GetLongField(env, thiz, globals_field(env, thiz));
}

/* The page rectangle r in page units: relative to the page's top-left corner. */
static fz_rect page_units(fz_rect r, fz_rect bounds)
{
    return fz_translate_rect(r, -bounds.x0, -bounds.y0);
}

JNIEXPORT jlong JNICALL
Java_com_melvarex_viewer_core_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring jfilename)
{
    struct pdf_globals *glo;
    fz_context *ctx;
    fz_document *doc = NULL;
    const char *filename;

    if (jfilename == NULL)
        return 0;
    ctx = fz_new_context(NULL, NULL, FZ_STORE_DEFAULT);
    if (ctx == NULL)
        return 0;
    filename = (*env)->GetStringUTFChars(env, jfilename, NULL);
    fz_var(doc);
    fz_try(ctx) {
        fz_register_document_handlers(ctx);
        doc = fz_open_document(ctx, filename);
    }
    fz_catch(ctx) {
        doc = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, jfilename, filename);
    if (doc == NULL) {
        fz_drop_context(ctx);
        return 0;
    }
    glo = calloc(1, sizeof(*glo));
    glo->ctx = ctx;
    glo->doc = doc;
    glo->current = -1;
    return (jlong) (intptr_t) glo;
}

JNIEXPORT jint JNICALL
Java_com_melvarex_viewer_core_PDFCore_countPagesInternal(JNIEnv *env, jobject thiz)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    int count = 0;

    fz_try(glo->ctx)
        count = fz_count_pages(glo->ctx, glo->doc);
    fz_catch(glo->ctx)
        count = 0;
    return count;
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_gotoPageInternal(JNIEnv *env, jobject thiz, jint pageNum)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    fz_context *ctx = glo->ctx;
    int count = Java_com_melvarex_viewer_core_PDFCore_countPagesInternal(env, thiz);

    /* Java clamps against its own page count, which is -1 until it has asked for it. */
    if (pageNum > count - 1)
        pageNum = count - 1;
    if (pageNum < 0)
        pageNum = 0;
    if (glo->page != NULL && glo->current == pageNum)
        return;

    fz_drop_page(ctx, glo->page);
    glo->page = NULL;
    glo->current = pageNum;
    fz_try(ctx) {
        glo->page = fz_load_page(ctx, glo->doc, pageNum);
        glo->bounds = fz_bound_page(ctx, glo->page);
    }
    fz_catch(ctx) {
        fz_drop_page(ctx, glo->page);
        glo->page = NULL;
    }
    /* The sizes divide in Java: a page that cannot be read reports A4 and draws blank. */
    if (glo->page == NULL || fz_is_empty_rect(glo->bounds))
        glo->bounds = fz_make_rect(0, 0, 595, 842);
}

JNIEXPORT jfloat JNICALL
Java_com_melvarex_viewer_core_PDFCore_getPageWidth(JNIEnv *env, jobject thiz)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    return glo->bounds.x1 - glo->bounds.x0;
}

JNIEXPORT jfloat JNICALL
Java_com_melvarex_viewer_core_PDFCore_getPageHeight(JNIEnv *env, jobject thiz)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    return glo->bounds.y1 - glo->bounds.y0;
}

/*
 * Renders the current page scaled to pageW x pageH and copies the patch at (patchX, patchY) of
 * size patchW x patchH, on white, into the bitmap through Bitmap.setPixels.
 */
JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_drawPage(JNIEnv *env, jobject thiz, jobject bitmap,
        jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH, jlong cookiePtr)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    fz_context *ctx = glo->ctx;
    fz_cookie *cookie = (fz_cookie *) (intptr_t) cookiePtr;
    fz_pixmap *pix = NULL;
    fz_device *dev = NULL;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    int w, h;
    float pw = glo->bounds.x1 - glo->bounds.x0;
    float ph = glo->bounds.y1 - glo->bounds.y0;
    fz_matrix ctm;
    fz_irect bbox;
    fz_var(pix);
    fz_var(dev);

    w = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env))
        return;
    h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env))
        return;
    if (patchW < w)
        w = patchW;
    if (patchH < h)
        h = patchH;
    if (w <= 0 || h <= 0)
        return;

    ctm = fz_concat(fz_translate(-glo->bounds.x0, -glo->bounds.y0), fz_scale(pageW / pw, pageH / ph));
    bbox.x0 = patchX;
    bbox.y0 = patchY;
    bbox.x1 = patchX + w;
    bbox.y1 = patchY + h;

    fz_try(ctx) {
        pix = fz_new_pixmap_with_bbox(ctx, fz_device_rgb(ctx), bbox, NULL, 1);
        fz_clear_pixmap_with_value(ctx, pix, 0xff);
        if (glo->page != NULL) {
            dev = fz_new_draw_device(ctx, fz_identity, pix);
            fz_run_page(ctx, glo->page, dev, ctm, cookie);
            fz_close_device(ctx, dev);
        }
    }
    fz_always(ctx) {
        fz_drop_device(ctx, dev);
    }
    fz_catch(ctx) {
        fz_drop_pixmap(ctx, pix);
        pix = NULL;
    }
    if (pix == NULL)
        return;

    {
        unsigned char *samples = fz_pixmap_samples(ctx, pix);
        int stride = fz_pixmap_stride(ctx, pix);
        jintArray jpixels = (*env)->NewIntArray(env, w * h);
        jint *pixels = (*env)->GetIntArrayElements(env, jpixels, NULL);
        int x, y;

        for (y = 0; y < h; y++) {
            unsigned char *s = samples + y * stride;
            jint *d = pixels + y * w;
            for (x = 0; x < w; x++, s += 4) {
                /* MuPDF's samples are premultiplied; Android's ints are not. */
                unsigned a = s[3];
                unsigned r = a ? s[0] * 255 / a : 0;
                unsigned g = a ? s[1] * 255 / a : 0;
                unsigned b = a ? s[2] * 255 / a : 0;
                d[x] = (jint) ((a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        (*env)->ReleaseIntArrayElements(env, jpixels, pixels, 0);
        fz_drop_pixmap(ctx, pix);
        (*env)->CallVoidMethod(env, bitmap, setPixels, jpixels, 0, w, 0, 0, w, h);
        (*env)->DeleteLocalRef(env, jpixels);
    }
}

/* Hit boxes of text on the current page, in page units; never null. */
JNIEXPORT jobjectArray JNICALL
Java_com_melvarex_viewer_core_PDFCore_searchPage(JNIEnv *env, jobject thiz, jstring jtext)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    fz_context *ctx = glo->ctx;
    jclass rectClass = (*env)->FindClass(env, "android/graphics/RectF");
    jmethodID ctor = (*env)->GetMethodID(env, rectClass, "<init>", "(FFFF)V");
    fz_quad hits[MAX_SEARCH_HITS];
    int marks[MAX_SEARCH_HITS];
    int n = 0, i;
    jobjectArray result;

    if (jtext != NULL && glo->page != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
        fz_try(ctx)
            n = fz_search_page(ctx, glo->page, text, marks, hits, MAX_SEARCH_HITS);
        fz_catch(ctx)
            n = 0;
        (*env)->ReleaseStringUTFChars(env, jtext, text);
    }

    result = (*env)->NewObjectArray(env, n, rectClass, NULL);
    for (i = 0; i < n; i++) {
        fz_rect r = page_units(fz_rect_from_quad(hits[i]), glo->bounds);
        jobject rect = (*env)->NewObject(env, rectClass, ctor, r.x0, r.y0, r.x1, r.y1);
        (*env)->SetObjectArrayElement(env, result, i, rect);
        (*env)->DeleteLocalRef(env, rect);
    }
    return result;
}

/*
 * The characters of the current page as blocks of lines of spans of TextChar, in page units.
 * MuPDF's lines have no spans any more, so each line holds a single span.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_melvarex_viewer_core_PDFCore_text(JNIEnv *env, jobject thiz)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    fz_context *ctx = glo->ctx;
    jclass charClass = (*env)->FindClass(env, "com/melvarex/viewer/core/TextChar");
    jclass spanClass = (*env)->FindClass(env, "[Lcom/melvarex/viewer/core/TextChar;");
    jclass lineClass = (*env)->FindClass(env, "[[Lcom/melvarex/viewer/core/TextChar;");
    jclass blockClass = (*env)->FindClass(env, "[[[Lcom/melvarex/viewer/core/TextChar;");
    jmethodID ctor = (*env)->GetMethodID(env, charClass, "<init>", "(FFFFC)V");
    fz_stext_page *text = NULL;
    fz_stext_block *block;
    jobjectArray blocks;
    int nblocks = 0, b = 0;

    if (glo->page != NULL) {
        fz_try(ctx)
            text = fz_new_stext_page_from_page(ctx, glo->page, NULL);
        fz_catch(ctx)
            text = NULL;
    }
    if (text != NULL)
        for (block = text->first_block; block; block = block->next)
            if (block->type == FZ_STEXT_BLOCK_TEXT)
                nblocks++;

    blocks = (*env)->NewObjectArray(env, nblocks, blockClass, NULL);
    for (block = text ? text->first_block : NULL; block; block = block->next) {
        fz_stext_line *line;
        jobjectArray lines;
        int nlines = 0, l = 0;

        if (block->type != FZ_STEXT_BLOCK_TEXT)
            continue;
        for (line = block->u.t.first_line; line; line = line->next)
            nlines++;
        lines = (*env)->NewObjectArray(env, nlines, lineClass, NULL);
        for (line = block->u.t.first_line; line; line = line->next) {
            fz_stext_char *ch;
            jobjectArray spans = (*env)->NewObjectArray(env, 1, spanClass, NULL);
            jobjectArray chars;
            int nchars = 0, c = 0;

            for (ch = line->first_char; ch; ch = ch->next)
                nchars++;
            chars = (*env)->NewObjectArray(env, nchars, charClass, NULL);
            for (ch = line->first_char; ch; ch = ch->next) {
                fz_rect r = page_units(fz_rect_from_quad(ch->quad), glo->bounds);
                jchar jc = ch->c > 0xFFFF ? 0xFFFD : (jchar) ch->c;
                jobject tc = (*env)->NewObject(env, charClass, ctor, r.x0, r.y0, r.x1, r.y1, jc);
                (*env)->SetObjectArrayElement(env, chars, c++, tc);
                (*env)->DeleteLocalRef(env, tc);
            }
            (*env)->SetObjectArrayElement(env, spans, 0, chars);
            (*env)->SetObjectArrayElement(env, lines, l++, spans);
            (*env)->DeleteLocalRef(env, chars);
            (*env)->DeleteLocalRef(env, spans);
        }
        (*env)->SetObjectArrayElement(env, blocks, b++, lines);
        (*env)->DeleteLocalRef(env, lines);
    }
    fz_drop_stext_page(ctx, text);
    return blocks;
}

/*
 * Links of the given document page (not the current one), in page units: LinkInfoExternal for
 * URLs, LinkInfoInternal with the 0-based target page for links inside the document.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_melvarex_viewer_core_PDFCore_getPageLinksInternal(JNIEnv *env, jobject thiz, jint pageNum)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    fz_context *ctx = glo->ctx;
    jclass infoClass = (*env)->FindClass(env, "com/melvarex/viewer/core/LinkInfo");
    jclass externalClass = (*env)->FindClass(env, "com/melvarex/viewer/core/LinkInfoExternal");
    jclass internalClass = (*env)->FindClass(env, "com/melvarex/viewer/core/LinkInfoInternal");
    jmethodID externalCtor = (*env)->GetMethodID(env, externalClass, "<init>", "(FFFFLjava/lang/String;)V");
    jmethodID internalCtor = (*env)->GetMethodID(env, internalClass, "<init>", "(FFFFI)V");
    fz_page *page = NULL;
    fz_link *links = NULL, *link;
    fz_rect bounds = fz_empty_rect;
    jobject *infos = NULL;
    jobjectArray result;
    int n = 0, i;
    fz_var(page);

    fz_try(ctx) {
        page = fz_load_page(ctx, glo->doc, pageNum);
        bounds = fz_bound_page(ctx, page);
        links = fz_load_links(ctx, page);
    }
    fz_catch(ctx) {
        links = NULL;
    }

    for (link = links; link; link = link->next)
        n++;
    infos = calloc(n ? n : 1, sizeof(*infos));
    n = 0;
    for (link = links; link; link = link->next) {
        fz_rect r = page_units(link->rect, bounds);
        if (link->uri == NULL)
            continue;
        if (fz_is_external_link(ctx, link->uri)) {
            jstring url = (*env)->NewStringUTF(env, link->uri);
            infos[n++] = (*env)->NewObject(env, externalClass, externalCtor, r.x0, r.y0, r.x1, r.y1, url);
            (*env)->DeleteLocalRef(env, url);
        } else {
            int target = -1;
            fz_var(target);
            fz_try(ctx)
                target = fz_page_number_from_location(ctx, glo->doc, fz_resolve_link(ctx, glo->doc, link->uri, NULL, NULL));
            fz_catch(ctx)
                target = -1;
            if (target >= 0)
                infos[n++] = (*env)->NewObject(env, internalClass, internalCtor, r.x0, r.y0, r.x1, r.y1, target);
        }
    }
    fz_drop_link(ctx, links);
    fz_drop_page(ctx, page);

    result = (*env)->NewObjectArray(env, n, infoClass, NULL);
    for (i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, result, i, infos[i]);
        (*env)->DeleteLocalRef(env, infos[i]);
    }
    free(infos);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_needsPasswordInternal(JNIEnv *env, jobject thiz)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    int needs = 0;

    fz_try(glo->ctx)
        needs = fz_needs_password(glo->ctx, glo->doc);
    fz_catch(glo->ctx)
        needs = 0;
    return needs ? JNI_TRUE : JNI_FALSE;
}

/* A null password is tried as the empty one. */
JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_authenticatePasswordInternal(JNIEnv *env, jobject thiz, jstring jpassword)
{
    struct pdf_globals *glo = get_globals(env, thiz);
    const char *password = jpassword ? (*env)->GetStringUTFChars(env, jpassword, NULL) : NULL;
    int ok = 0;

    fz_try(glo->ctx)
        ok = fz_authenticate_password(glo->ctx, glo->doc, password ? password : "");
    fz_catch(glo->ctx)
        ok = 0;
    if (password)
        (*env)->ReleaseStringUTFChars(env, jpassword, password);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_destroying(JNIEnv *env, jobject thiz)
{
    struct pdf_globals *glo = get_globals(env, thiz);

    if (glo == NULL)
        return;
    fz_drop_page(glo->ctx, glo->page);
    fz_drop_document(glo->ctx, glo->doc);
    fz_drop_context(glo->ctx);
    free(glo);
    (*env)->SetLongField(env, thiz, globals_field(env, thiz), 0);
}

JNIEXPORT jlong JNICALL
Java_com_melvarex_viewer_core_PDFCore_createCookie(JNIEnv *env, jobject thiz)
{
    return (jlong) (intptr_t) calloc(1, sizeof(fz_cookie));
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_abortCookie(JNIEnv *env, jobject thiz, jlong cookiePtr)
{
    fz_cookie *cookie = (fz_cookie *) (intptr_t) cookiePtr;

    if (cookie != NULL)
        cookie->abort = 1;
}

JNIEXPORT void JNICALL
Java_com_melvarex_viewer_core_PDFCore_destroyCookie(JNIEnv *env, jobject thiz, jlong cookiePtr)
{
    free((fz_cookie *) (intptr_t) cookiePtr);
}

/* No Ghostscript-based format here, so PDFCore does not load libgs. */
JNIEXPORT jboolean JNICALL
Java_com_melvarex_viewer_core_PDFCore_gprfSupportedInternal(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
