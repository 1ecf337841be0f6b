/*
 * Stand-in for the SILK decoder inside the app's native library `x` (see x.c beside it):
 * decodes a SILK v3 voice file to raw pcm_s16le, mono, 24000 Hz, with npm silk-wasm 3.7.1.
 * Usage: node silk2pcm.js <in.silk> <out.pcm>   (exit 0 on success, 1 on failure)
 * silk-wasm is found beside this script (npm install --prefix stubs/native) or through NODE_PATH.
 */
const fs = require('fs');
const { decode } = require('silk-wasm');

async function main(input, output) {
    let silk = fs.readFileSync(input);
    // Tencent (WeChat/QQ) files start with byte 0x02 before "#!SILK_V3"; silk-wasm reads that form only.
    if (silk.length > 0 && silk[0] !== 0x02) {
        silk = Buffer.concat([Buffer.from([0x02]), silk]);
    }
    const result = await decode(silk, 24000);
    fs.writeFileSync(output, result.data);
}

if (process.argv.length < 4) {
    console.error('usage: node silk2pcm.js <in.silk> <out.pcm>');
    process.exit(2);
}
main(process.argv[2], process.argv[3]).then(() => process.exit(0), (e) => {
    console.error('silk2pcm: ' + (e && e.message ? e.message : e));
    process.exit(1);
});
