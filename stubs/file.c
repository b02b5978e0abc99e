/* Stand-in for the device's library MelsaTor: the device's files, kept in memory while the library
 * is loaded. */
#include <stdlib.h>
#include "melsator.h"

typedef struct DEVFILE {
    struct DEVFILE *next;
    unsigned int namelen, size;
    unsigned char name[128];
    unsigned char *data;
} DEVFILE;

static DEVFILE *files;

static DEVFILE **find(const unsigned char *name, unsigned int namelen)
{
    DEVFILE **f = &files;
    while (*f != NULL && ((*f)->namelen != namelen || memcmp((*f)->name, name, namelen) != 0))
        f = &(*f)->next;
    return f;
}

static int check(void *hSessionHandle, unsigned char *name, unsigned int namelen, DEVFILE **f)
{
    if (hSessionHandle == NULL || name == NULL || namelen == 0 || namelen > 128)
        return SDR_INARGERR;
    *f = *find(name, namelen);
    return *f == NULL ? SDR_FILENOEXIST : SDR_OK;
}

int SDF_CreateFile(void *hSessionHandle, unsigned char *pucFileName, unsigned int uiNameLen, unsigned int uiFileSize)
{
    DEVFILE *f;
    int rv = check(hSessionHandle, pucFileName, uiNameLen, &f);
    if (rv != SDR_FILENOEXIST)
        return rv == SDR_OK ? SDR_FILEEXSITS : rv;
    f = calloc(1, sizeof(DEVFILE));
    f->namelen = uiNameLen;
    memcpy(f->name, pucFileName, uiNameLen);
    f->size = uiFileSize;
    f->data = calloc(1, uiFileSize + 1);
    f->next = files;
    files = f;
    return SDR_OK;
}

int SDF_ReadFile(void *hSessionHandle, unsigned char *pucFileName, unsigned int uiNameLen, unsigned int uiOffset,
                 unsigned int *puiReadLength, unsigned char *pucBuffer)
{
    DEVFILE *f;
    int rv = check(hSessionHandle, pucFileName, uiNameLen, &f);
    if (rv != SDR_OK)
        return rv;
    if (puiReadLength == NULL || pucBuffer == NULL)
        return SDR_INARGERR;
    if (uiOffset > f->size)
        return SDR_FILEOFSERR;
    if (*puiReadLength > f->size - uiOffset)
        *puiReadLength = f->size - uiOffset;
    memcpy(pucBuffer, f->data + uiOffset, *puiReadLength);
    return SDR_OK;
}

int SDF_WriteFile(void *hSessionHandle, unsigned char *pucFileName, unsigned int uiNameLen, unsigned int uiOffset,
                  unsigned int uiWriteLength, unsigned char *pucBuffer)
{
    DEVFILE *f;
    int rv = check(hSessionHandle, pucFileName, uiNameLen, &f);
    if (rv != SDR_OK)
        return rv;
    if (pucBuffer == NULL)
        return SDR_INARGERR;
    if (uiOffset > f->size || uiWriteLength > f->size - uiOffset)
        return SDR_FILEOFSERR;
    memcpy(f->data + uiOffset, pucBuffer, uiWriteLength);
    return SDR_OK;
}

int SDF_DeleteFile(void *hSessionHandle, unsigned char *pucFileName, unsigned int uiNameLen)
{
    DEVFILE *f, **at;
    int rv = check(hSessionHandle, pucFileName, uiNameLen, &f);
    if (rv != SDR_OK)
        return rv;
    at = find(pucFileName, uiNameLen);
    *at = f->next;
    free(f->data);
    free(f);
    return SDR_OK;
}
